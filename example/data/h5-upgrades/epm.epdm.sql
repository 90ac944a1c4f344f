create table t_epml_checktmpl (fid bigint, fcheckscenarioid bigint, fcatalogid bigint);
create table t_epml_elinplan (fid bigint, fsceneid bigint, fcatalog bigint);
insert into t_epml_checktmpl values (1, 301, 0);
insert into t_epml_elinplan values (2, 301, 0);
