create table t_etl_mid (fid bigint primary key, fbatchno varchar(40), fentity varchar(40), faccount varchar(40), fmoney decimal(19,2));
insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1001', 50), (3, '77', 'E02', '1002', 30), (4, '77', 'E02', '1003', 20), (5, '78', 'E02', '1002', 999);
create table t_epdm_dibatchstatus (fid bigint, fexecuteid bigint, fmark varchar(100), fscheme bigint, fbatchnumber int, fstatus varchar(10), fdatasize int, fmatchtime bigint, fsavetime bigint, fmsg varchar(2000));
insert into t_epdm_dibatchstatus (fid, fexecuteid, fmark, fscheme, fbatchnumber, fstatus) values (1, 555, 'm1', 145, 1, '1');
