create table t_sales (fid bigint, forg varchar(10), faccount varchar(10), famount decimal(18,2));
insert into t_sales values (1, 'A', '1001', 100), (2, 'A', '1002', 50), (3, 'B', '1001', 30), (4, 'A', '1001', 20), (5, 'C', '1001', 5);
