create table t_perm_userrole (fuserid bigint, froleid varchar(20));
create table t_perm_usrgrprole (fusrgrpid bigint, froleid varchar(20));
insert into t_perm_userrole values (11, '4KRWH/NGY98+'), (13, 'other');
insert into t_perm_usrgrprole values (21, '4KRWH/NGY98+');
