-- A small sample model for the example and the tests; load it after createModelTablesPostgreSQL.sql.
-- Root 100 > Domains 101 > library domain 110 and test-logic domain 120.
-- 110 > package 111 > interface 112 > operation 113 (two arguments) and attachment 114 (blob 900).
-- 120 > test case 121, which uses 113 and links to 199, an element that no picker shows.
insert into XMELMT(id,uuid,elementkind) values
 (100,'00000000-0000-0000-0000-000000000100',2),(101,'00000000-0000-0000-0000-000000000101',2),
 (110,'00000000-0000-0000-0000-000000000110',3),(111,'00000000-0000-0000-0000-000000000111',2),
 (112,'00000000-0000-0000-0000-000000000112',10),(113,'00000000-0000-0000-0000-000000000113',83),
 (114,'00000000-0000-0000-0000-000000000114',50),(120,'00000000-0000-0000-0000-000000000120',4),
 (121,'00000000-0000-0000-0000-000000000121',145),(199,'00000000-0000-0000-0000-000000000199',10),
 (500,'00000000-0000-0000-0000-000000000500',201),(510,'00000000-0000-0000-0000-000000000510',201),
 (511,'00000000-0000-0000-0000-000000000511',201),(512,'00000000-0000-0000-0000-000000000512',201),
 (520,'00000000-0000-0000-0000-000000000520',201),(521,'00000000-0000-0000-0000-000000000521',201),
 (600,'00000000-0000-0000-0000-000000000600',200),(610,'00000000-0000-0000-0000-000000000610',200),
 (620,'00000000-0000-0000-0000-000000000620',200);
insert into XMELMTVERSION(elementid,branchid,versionid,parentid,elementkind,thename,descrser) values
 (100,1,1,null,2,'Root',null),(101,1,1,100,2,'Domains',null),
 (110,1,1,101,3,'Library',null),(111,1,1,110,2,'Interfaces',null),
 (112,1,1,111,10,'Door','<text>A door</text>'),(113,1,1,112,83,'open','<text>Opens the door</text>'),
 (114,1,1,112,50,'spec.txt',null),(120,1,1,101,4,'Tests',null),
 (121,1,1,120,145,'OpenDoor','<text>Opens the door once</text>'),(199,1,1,100,10,'Gone',null);
update XMELMTVERSION set descrsersign=encode(sha256(convert_to(descrser,'UTF8')),'hex') where descrser is not null;
insert into XMELMTINTERFACE(elementid,branchid,versionid) values (112,1,1),(199,1,1);
insert into XMELMTOPERATION(elementid,branchid,versionid,implas,argsser) values
 (113,1,1,1,'<operation><arg name="doorId" mechanism="IN"/><arg name="isOpen" mechanism="OUT"/></operation>');
update XMELMTOPERATION set argssersign=encode(sha256(convert_to(argsser,'UTF8')),'hex');
insert into XMELMTATTACHMENT(elementid,branchid,versionid,contentid) values (114,1,1,900);
insert into XMSHAREDBLOB(id,content) values (900,convert_to('door specification','UTF8'));
insert into XMELMTTESTCASE(elementid,branchid,versionid,implas) values (121,1,1,2);
insert into XMELMTPACKAGE(elementid,branchid,versionid) values (100,1,1),(101,1,1),(110,1,1),(111,1,1),(120,1,1);
insert into XMRELATION(relationtype,fromelementid,frombranchid,fromversionid,toelementid) values
 (1,121,1,1,113),(1,121,1,1,199);
insert into XMMODELDOMAIN(id) values (110),(120);
insert into XMMODELRELDOMAIN2DOMAIN(fromelementid,frombranchid,fromversionid,todomainid) values (120,1,1,110);
-- Pickers: 500 unversioned; 510 latest, 511 baseline and 512 latest published of 110; 520 latest and 521
-- latest published of 120.
insert into XMVERSIONPICKER(id,pickerkind,thename,isvisible,domainid,targetbranchid,lastwriteby,lastwritedate,descrser,propser) values
 (500,'N','Unversioned',true,null,1,null,null,null,null),
 (510,'N','Library latest',true,110,1,null,null,null,null),
 (511,'B','Library Release 1',true,110,1,'alice',1767225600000,E'<text>First\trelease</text>','<baselineProperties/>'),
 (512,'P','Library published',true,110,1,null,null,null,null),
 (520,'N','Tests latest',true,120,1,null,null,null,null),
 (521,'P','Tests published',true,120,1,null,null,null,null);
insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)
 select 500,id,1,1 from XMELMT where id in(100,101)
 union all select p.id,e.id,1,1 from XMVERSIONPICKER p join XMELMT e on e.id in(110,111,112,113,114) where p.id in(510,511,512)
 union all select p.id,e.id,1,1 from XMVERSIONPICKER p join XMELMT e on e.id in(120,121) where p.id in(520,521);
-- Model configurations: 600 "Release" picks 511 and 521 and has the bases 610 and 620; 620 has the base 610.
insert into XMVERSIONCONFIG(id,thename,thegroup,descrser,propser) values
 (600,'Release','Delivery',E'<text>Release\tconfiguration</text>','<versionConfigProperties abstract="false"/>'),
 (610,'Latest','Delivery',null,'<versionConfigProperties abstract="true"/>'),
 (620,'Published','Delivery',null,'<versionConfigProperties abstract="true"/>');
update XMVERSIONCONFIG set propsersign=encode(sha256(convert_to(propser,'UTF8')),'hex');
insert into XMVERSIONCONFIGREL(childid,baseid) values (600,610),(600,620),(620,610);
insert into XMVERSIONCONFIGLINE(configid,pickerid) values (600,511),(600,521),(610,510),(610,520),(620,512),(620,521);
