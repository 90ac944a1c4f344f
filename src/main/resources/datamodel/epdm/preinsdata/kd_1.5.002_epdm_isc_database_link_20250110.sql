INSERT INTO t_isc_database_link (fid, fnumber, fname, fdatabase_type, fserver_ip, fserver_port, fsql_database, fuser, fenable)
SELECT 1959480839792250101, 'epdm_ck', 'EPDM ClickHouse', 'KD_ClickHouse', ' ', '8123', 'epdm_dw', ' ', '1'
WHERE NOT EXISTS (SELECT 1 FROM t_isc_database_link WHERE fnumber = 'epdm_ck')
