/*
 * Holds the SQL steps that gather an element set for a model export and then read its data. Each
 * step has a log text and, where the dialects differ, separate Oracle and PostgreSQL text.
 * Versions visible through the pickers in XMEXPIMPPICKER are copied into XMEXPORTALLVERSIONS,
 * element ids are collected in XMEXPORTID with a type code, candidate relations go into
 * XMEXPORTRELATIONPOOL, and the kept ones go into XMEXPORTRELATION with a scope code. The fetch
 * statements then read names, signatures, attachments, relations, dead links and version
 * configuration from these tables, so they return rows only after the collecting statements have
 * filled them. The sign helper builds the signature query from SignatureColumnMeta while the
 * constants are created.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In XMEXPORTID, type 0 marks the start elements added by ADD_USER_SELECTION, 1 their subtree, 2
 * parents and outer area, and 20 referenced domains. DETERMINE_NEXT_OUTER_AREA reads only rows of
 * the highest type and adds their unseen pool targets with that type plus one: with 1 as highest,
 * one call adds type 2 and the next adds type 3. A call that adds nothing leaves the maximum
 * unchanged, so later calls add nothing too. RELATIONS scores relations 1 core to core, 2 core to
 * outer, 3 outer to core and 4 outer to outer, and RELATIONS_TO_DEADLINKS uses 9.
 */
public enum ESqlPrepareExportData
		implements IDbSqlLogging, SqlFragment {

	/**
	 * Takes one picker id. The PostgreSQL text turns the boolean isvisible into 1 or 0, so both
	 * dialects return a number in that column, and targetBranchId comes back as branchid.
	 */
	FETCH_SELECTED_PICKERS(	"Fetch selected Baselines",
			q("select pickerkind,thename,isvisible,p.domainid,targetBranchId branchid,uuid "
					+ "from xmversionpicker p join xmelmt e on p.id=e.id where p.id=?", DatabaseKind.ORACLE),
			q("select pickerkind,thename,case when isvisible then 1 else 0 end isvisible,p.domainid,targetBranchId branchid,uuid "
					+ "from xmversionpicker p join xmelmt e on p.id=e.id where p.id=?", DatabaseKind.POSTGRESQL)),

	// 1.ID2IMPORT: select elementid from ... where pickerid in IDPICKER2IMPORT
	// 2.ID4EXPORT: 1 + root,parents,children
	INITIALIZE_VISIBLE_ELEMENTS("Collect visible Elements",
			// bad VisibleElementsId''s
			q("insert into XMEXPORTALLVERSIONS(elementid,branchid,versionid,parentid,elementkind)"
					+ "with bad as (select /*+ MATERIALIZE */ id from XMELMT where uuid='10540000-0000-a2d0-0000-f0c2d0000000')"
					+ "select /*+ ORDERED INDEX_FFS(p IDXRELPICK2ELMT1PICKER) INDEX(v IUQELMTVERSION1PK)*/ "
					+ "v.elementid,v.branchid,v.versionid,v.parentid,v.elementkind "
					+ "from XMEXPIMPPICKER cp "
					+ "join XMVERSIONRELPICKER2ELEMENT p on p.pickerid=cp.pickerid "
					+ "join XMELMTVERSION v on v.elementid=p.elementid and v.branchid=p.branchid and v.versionid=p.versionid and p.isdeleted is null "
					+ "where p.elementid not in(select id from bad)"
					+ "order BY parentid,elementid")),

	// --SQL_GET_SUBTREE: --------------------------------------------------------------
	// 1.LABEL_GET_SUBTREE Collecting subtrees...
	ADD_USER_SELECTION("Add selected root core elements", q(
			"insert into XMEXPORTID(type,elementid,elementkind)values(0,?,null)")),

	/**
	 * Binds element id, element kind and the element id again. The second id drives the not-exists
	 * check, so an id already in XMEXPORTID under any type is not added twice. The Oracle text
	 * selects from dual because Oracle wants a FROM clause, while the PostgreSQL text needs none.
	 * Rows get type 20, which FETCH_MISSING_REFERENCED_DOMAINS reads.
	 */
	ADD_MISSING_REFERENCED_DOMAIN(
			"If referenced domain has not been added to XMEXPORTID yet, add it now",
			q("insert into XMEXPORTID(type,elementid,elementkind) select 20,?,? from dual where not exists (select 0 from XMEXPORTID where elementid=?)",
					DatabaseKind.ORACLE),
			q("insert into XMEXPORTID(type,elementid,elementkind) select 20,?,? where not exists (select 0 from XMEXPORTID where elementid=?)",
					DatabaseKind.POSTGRESQL)),

	// 2.SQL_GET_SUBTREE: include children
	DETERMINE_CORE_AREA(
			"Collecting core area",
			q("insert into XMEXPORTID(type,elementid,elementkind)"
					+ "select distinct 1,a.elementid,a.elementkind from XMEXPORTALLVERSIONS a "
					+ "start with a.elementid in(select x.elementid from XMEXPORTID x where type=0)connect by prior a.elementid=a.parentid", DatabaseKind.ORACLE),
			q("insert into XMEXPORTID(type,elementid,elementkind)"
					+ "with recursive INCLUDED(elementid,parentid,elementkind)"
					+ "as("
					+ "select elementid,parentid,elementkind from XMEXPORTALLVERSIONS where elementid in(select elementid from XMEXPORTID where type=0)"
					+ "union select v.elementid,v.parentid,v.elementkind from XMEXPORTALLVERSIONS v join INCLUDED i on i.elementid=v.parentid"
					+ ")select 1,elementid,elementkind from INCLUDED", DatabaseKind.POSTGRESQL)),

	// 3.SQL_GET_SUBTREE: clear startingpoints
	CLEARSTARTINGPOINTS("Remove root core elements again", q(
			"delete from XMEXPORTID where type=0")),

	// --SQL_GET_RELATIONPOOL: --------------------------------------------------
	// 1.LABEL_GET_RELATIONS Collecting relations
	COLLECT_NAVIGABLE_RELATIONS(
			"Collecting relations...",
			q("insert into XMEXPORTRELATIONPOOL(relationtype,fromid,toid)"
					+ "select/*+ ORDERED*/r.relationtype,r.fromelementid,r.toelementid from XMEXPORTALLVERSIONS a "
					+ "join XMRELATION r on r.fromelementid=a.elementid and r.frombranchid=a.branchid and r.fromversionid=a.versionid "
					+ "where r.relationtype<>4")),

	/**
	 * Adds virtual relations of type 8 from parent to child for a few fixed pairs of parent and
	 * child element kinds, so that later expansion over the pool reaches those children. The first
	 * two selects are joined with union, which drops duplicates between them, and the third is
	 * added with union all.
	 */
	AUGMENT_RELATIONS(
			"Collecting mandatory children...",
			// Virtual parent-child relations for mandatory children
			q("insert into XMEXPORTRELATIONPOOL(relationtype,fromid,toid)"
					+ "select/*+ ORDERED INDEX_FFS(c IDXEXPALL1KIND) INDEX_FFS(p IDXEXPALL1KIND)*/8,c.parentid,c.elementid from XMEXPORTALLVERSIONS c join XMEXPORTALLVERSIONS p on c.parentid=p.elementid where(p.elementkind in(140,141)and c.elementkind in(70))"
					+ "union select/*+ ORDERED INDEX_FFS(c IDXEXPALL1KIND) INDEX_FFS(p IDXEXPALL1KIND)*/8,c.parentid,c.elementid from XMEXPORTALLVERSIONS c join XMEXPORTALLVERSIONS p on c.parentid=p.elementid where(p.elementkind in(131)and c.elementkind in(132))"
					+ "union all select/*+ ORDERED INDEX_FFS(c IDXEXPALL1KIND) INDEX_FFS(p IDXEXPALL1KIND)*/8,c.parentid,c.elementid from XMEXPORTALLVERSIONS c join XMEXPORTALLVERSIONS p on c.parentid=p.elementid where(p.elementkind in(25)and c.elementkind in(26))")),

	// 3.LABEL_GET_RELATIONS
	AUGMENT_RELATIONS_ICONSTEREOTYPE(
			"Collecting Icons...",
			q("insert into XMEXPORTRELATIONPOOL(relationtype,fromid,toid)"
					+ "select 8,v.elementid,v.iconstereotypeid from XMEXPORTALLVERSIONS a join XMELMTVERSION v on v.elementid=a.elementid and v.branchid=a.branchid and v.versionid=a.versionid where v.iconstereotypeid is not null")),

	// 3.LABEL_GET_RELATIONS
	AUGMENT_RELATIONS_PARENT(
			"Collecting Parents...",
			q("insert into XMEXPORTRELATIONPOOL(relationtype,fromid,toid)"
					+ "select 8,elementid,parentid from XMEXPORTALLVERSIONS where parentid is not null")),

	// 4.LABEL_GET_RELATIONS
	DETERMINE_NEXT_OUTER_AREA(
			"Collecting outer area...",
			q("insert into XMEXPORTID(type,elementid,elementkind)"
					+ "select/*+ ORDERED INDEX(a IDXEXPALL1ID) INDEX(a2 IDXEXPALL1ID)*/distinct(select max(type)"
					+ "from XMEXPORTID)+1,p.toid,a2.elementkind "
					+ "from XMEXPORTID x "
					+ "join XMEXPORTALLVERSIONS a on x.elementid=a.elementid "
					+ "join XMEXPORTRELATIONPOOL p ON p.fromid=x.elementid "
					+ "join XMEXPORTALLVERSIONS a2 on p.toid=a2.elementid "
					+ "where x.type=(select max(type)from XMEXPORTID)"
					+ "and p.toid not in(select n.elementid from XMEXPORTID n)")),

	// 5.SQL_GET_TREE: include all parents for Core elements only
	ADD_PARENTS_FOR_CORE_ONLY("Collecting parents...",
			q("insert into XMEXPORTID(type,elementid,elementkind)"
					+ "select distinct 2,a.elementid,a.elementkind from XMEXPORTALLVERSIONS a "
					+ "where a.elementid not in(select elementid from XMEXPORTID)start with elementid in(select elementid from XMEXPORTID where type=0)"
					+ "connect by elementid=prior parentid", DatabaseKind.ORACLE),
			q("insert into XMEXPORTID(type,elementid,elementkind)"
					+ "with recursive INCLUDED(elementid,parentid,elementkind)"
					+ "as("
					+ "select elementid,parentid,elementkind from XMEXPORTALLVERSIONS where elementid in(select elementid from XMEXPORTID where type=0)"
					+ "union select v.elementid,v.parentid,v.elementkind from XMEXPORTALLVERSIONS v join INCLUDED i on i.parentid=v.elementid"
					+ ")select 2,elementid,elementkind from INCLUDED where elementid not in(select elementid from XMEXPORTID)",
					DatabaseKind.POSTGRESQL)),

	// 6.LABEL_GET_RELATIONS
	UNIFY_TYPE_OF_OUTER_AREA("Set type", q(
			"update XMEXPORTID set type=2 where type>2")),

	// 7.LABEL_GET_RELATIONS
	RELATIONS(
			"Collecting relations",
			// only relations whose both ends are in XMEXPORTID
			q("insert into XMEXPORTRELATION(type,relationtype,fromid,toid)"
					+ "select "
					+ "/*+ ORDERED */ "
					+ "case when x.type=1 then case when t.type=1 then 1 else 2 end else case when t.type=1 then 3 else 4 end end,"
					+ "r.relationtype,r.fromid,r.toid "
					+ "from XMEXPORTID x "
					+ "join XMEXPORTRELATIONPOOL r on r.fromid=x.elementid "
					+ "join XMEXPORTID t on r.toid=t.elementid where x.type in(1,2) and t.type in(1,2)")),

	// 8.LABEL_GET_RELATIONS
	RELATIONS_TO_DEADLINKS("Collecting relations (dead links)",
			// include the not resolvable end of the relation for saving
			q("insert into XMEXPORTRELATION(type,relationtype,fromid,toid)"
					+ "select/*+ ORDERED*/9,r.relationtype,r.fromid,r.toid from XMEXPORTID x join XMEXPORTRELATIONPOOL r on r.fromid=x.elementid "
					+ "where r.toid not in(select elementid from XMEXPORTID)")),

	// --SQL_RIGHTS_RULES: ------------------------------------------------------
	SQL_RIGHTS_RULES("Checking Rights...", q(
			"select e.elementid from XMEXPORTID e join XMEXPORTALLVERSIONS v on e.elementid=v.elementid")),

	// 4 Fragments -------------------------------------------
	FETCH_SIGNATURES_DATA("Read signatures", sign(DatabaseKind.ORACLE), sign(DatabaseKind.POSTGRESQL)),

	/**
	 * Returns one row per element in XMEXPORTID and each of its entries in XMEXPORTALLVERSIONS,
	 * ordered by element id. For five element kinds, implas is read from that kind's detail table
	 * for the same element, branch and version. Two more kinds get fixed values, and every other
	 * kind gets null.
	 */
	FETCH_REPORT_DATA(
			"Fetch Report Data",
			// Report Data(ID4EXPORT) [XMELMTVERSION(Importdata)]
			q("select v.elementid,v.thename,v.elementkind,e.uuid,v.parentid,"
					// Import Kind
					+ "(case v.elementkind "
					+ "when 141 then(select implas from XMELMTLEGACYTC"
					+ " d where d.elementid=v.elementid and d.branchid=v.branchid and d.versionid=v.versionid)"
					+ "when 140 then(select implas from XMELMTLEGACYAC"
					+ " d where d.elementid=v.elementid and d.branchid=v.branchid and d.versionid=v.versionid)"
					+ "when 83 then(select implas from XMELMTOPERATION"
					+ " d where d.elementid=v.elementid and d.branchid=v.branchid and d.versionid=v.versionid)"
					+ "when 144 then(select implas from XMELMTADMINCASE"
					+ " d where d.elementid=v.elementid and d.branchid=v.branchid and d.versionid=v.versionid)"
					+ "when 145 then(select implas from XMELMTTESTCASE"
					+ " d where d.elementid=v.elementid and d.branchid=v.branchid and d.versionid=v.versionid)"
					+ "when 142 then 20 when 143 then 21 else null end)as implas "
					+ " from "
					+ "XMEXPORTID x "
					+ "join XMEXPORTALLVERSIONS a on x.elementid=a.elementid join "
					+ "XMELMTVERSION v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid "
					+ "join XMELMT e on x.elementid=e.id order by v.elementid")),

	/**
	 * Reads serialized arguments from two tables joined with union all, so an element found in
	 * both yields two rows. No order is set.
	 */
	COLLECT_OPERATION_ARGUMENTS("Fetch operation arguments", q("select x.elementid,argsser "
			+ "from XMEXPORTID x join XMEXPORTALLVERSIONS a on x.elementid=a.elementid "
			+ "join XMELMTOPDECL v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid "
			+ "union all "
			+ "select x.elementid,argsser "
			+ "from XMEXPORTID x join XMEXPORTALLVERSIONS a on x.elementid=a.elementid "
			+ "join XMELMTOPERATION v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid ")),

	/**
	 * Lists each attachment content id of the exported element versions once, in ascending order.
	 */
	FETCH_BLOB_IDS("Fetch Blob IDs", q("select /*+ ORDERED INDEX(x IDXEXPID1ID) INDEX(a IDXEXPALL1ID) INDEX(v)*/ "
			+ "distinct v.CONTENTID as id "
			+ "from XMEXPORTID x "
			+ "join XMEXPORTALLVERSIONS a on x.elementid=a.elementid "
			+ "join XMELMTATTACHMENT v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid "
			+ "order by v.CONTENTID")),

	/**
	 * Puts the attachment subquery of FETCH_BLOB_IDS inside an in list. Each blob row therefore
	 * comes back once even when several attachments share it, and in the same ascending ID order
	 * as FETCH_BLOB_IDS.
	 */
	FETCH_BLOBS("Fetch Blobs", q("select b.ID,b.CONTENT from XMSHAREDBLOB b where b.ID in "
			+ "(select /*+ ORDERED INDEX(x IDXEXPID1ID) INDEX(a IDXEXPALL1ID) INDEX(v)*/ "
			+ "v.CONTENTID as id "
			+ "from XMEXPORTID x "
			+ "join XMEXPORTALLVERSIONS a on x.elementid=a.elementid "
			+ "join XMELMTATTACHMENT v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid "
			+ ")order by b.ID")),

	/**
	 * Column names come from Col. Rows are sorted by scope, then source, relation type and target.
	 */
	FETCH_RELATIONS("Fetch Relations", q("select " + Col.RELATION_SCOPE.col() + "," + Col.RELATION_TYPE.col() + ","
			+ Col.FROMID.col() + "," + Col.TOID.col() + " from XMEXPORTRELATION order by " + Col.RELATION_SCOPE.col() + ","
			+ Col.FROMID.col() + "," + Col.RELATION_TYPE.col() + "," + Col.TOID.col())),

	/**
	 * Returns only targets with no row in XMEXPORTID. The join runs once per relation, so a
	 * missing target named by several XMEXPORTRELATION rows appears several times.
	 */
	FETCH_DEAD_LINKS("Fetch DeadLinks", q(
			"select id elementid,uuid,elementkind from XMELMT join XMEXPORTRELATION on "
					+ "toid=id where id not in(select elementid from XMEXPORTID)")),

	// id | uuid | elementkind
	FETCH_MISSING_REFERENCED_DOMAINS("Fetch referenced domains", q(
			"select id elementid,uuid,e.elementkind from XMELMT e join XMEXPORTID on elementid=id where type=20")),

	/**
	 * Returns the target elements of XMEXPORTRELATION rows whose type is 100, one row per such
	 * relation.
	 */
	FETCH_INTERFACE_ELEMENTS("Fetch Interface Elements", q("select id elementid,uuid,elementkind from "
			+ "XMELMT join XMEXPORTRELATION on toid=id where type=100")),

	// 3.Baseline Configurations (used versions of all elements in Baseline)
	FETCH_REFERENCED_LINKS(
			"Fetch Elements for Versioning",
			q("with CONFIGS as(select distinct c.id from XMVERSIONCONFIG c left join XMVERSIONCONFIGREL r on c.id=r.childid start with c.id=? "
					+ "connect by prior r.baseid=c.id)"
					// DomainVersions
					+ "select /*+ ORDERED USE_NL(CONFIGS l e) INDEX(l PKVERCFGLINE) */ "
					+ "e.id as elementid,e.uuid,e.elementkind from CONFIGS join XMVERSIONCONFIGLINE l on l.configid=CONFIGS.id "
					+ "join XMELMT e on l.pickerid=e.id union all "
					// Configs
					+ "select /*+ ORDERED USE_NL(CONFIGS c e) */ "
					+ "e.id as elementid,e.uuid,e.elementkind from CONFIGS join XMELMT e on CONFIGS.id=e.id union all "
					// ElementVersions
					+ "select /*+ ORDERED USE_NL(CONFIGS l r v e) INDEX(l PKVERCFGLINE) INDEX(v IUQELMTVERSION1PK) */ "
					+ "e.id elementid,e.uuid,v.elementkind from CONFIGS join XMVERSIONCONFIGLINE"
					+ " l on l.configid=CONFIGS.id join XMVERSIONRELPICKER2ELEMENT r on r.pickerid=l.pickerid and r.elementid not in(select elementid from XMEXPORTID)"
					+ "join XMELMTVERSION v on r.elementid=v.elementid and r.branchid=v.branchid and r.versionid=v.versionid and v.elementkind in(3,4)"
					+ "join XMELMT e on r.elementid=e.id", DatabaseKind.ORACLE),
			q("with recursive CONFIGTREE(id)as("
					+ "select c.id,r.baseid from XMVERSIONCONFIG c left join XMVERSIONCONFIGREL r on c.id=r.childid where c.id=? "
					+ "union all "
					+ "select c.id,r.baseid from CONFIGTREE join XMVERSIONCONFIG c on CONFIGTREE.baseid=c.id left join XMVERSIONCONFIGREL r on c.id=r.childid),"
					+ "CONFIGS as(select distinct id from CONFIGTREE)"
					// DomainVersions
					+ "select e.id as elementid,e.uuid,e.elementkind from CONFIGS join"
					+ " XMVERSIONCONFIGLINE l on l.configid=CONFIGS.id join"
					+ " XMELMT e on l.pickerid=e.id union all "
					// Configs
					+ "select e.id as elementid,e.uuid,e.elementkind from CONFIGS join"
					+ " XMELMT e on CONFIGS.id=e.id union all "
					// ElementVersions
					+ "select e.id elementid,e.uuid,v.elementkind from CONFIGS join"
					+ " XMVERSIONCONFIGLINE l on l.configid=CONFIGS.id join"
					+ " XMVERSIONRELPICKER2ELEMENT r on r.pickerid=l.pickerid and r.elementid not in(select elementid from XMEXPORTID)"
					+ "join XMELMTVERSION v on r.elementid=v.elementid and r.branchid=v.branchid and r.versionid=v.versionid and v.elementkind in(3,4)"
					+ "join XMELMT e on r.elementid=e.id", DatabaseKind.POSTGRESQL)),

	// Visited Domains
	FETCH_MODEL_DOMAIN("Fetch Model Domains", q("select /*+ ORDERED */ d.id,v.elementkind from XMEXPIMPPICKER p "
			+ "join XMVERSIONRELPICKER2ELEMENT r on p.pickerid=r.pickerid "
			+ "join XMMODELDOMAIN d on r.elementid=d.id "
			+ "join XMELMTVERSION v on d.id=v.elementid and r.branchid=v.branchid and r.versionid=v.versionid "
			+ "order by d.id")),

	/**
	 * Binds one element id and walks from it up the parent links of the versions visible through
	 * the export pickers. Sorting by depth descending puts the topmost ancestor first and the
	 * start element last: for D under P under R the rows are R, P, D. The PostgreSQL text counts
	 * the depth itself, starting at 0.
	 */
	FETCH_DOMAIN_HIERARCHY("Fetch Model Domain Hierarchy",
			q("select /*+ INDEX(v IUQELMTVERSION1PK) */ elementid from ("
					+ "select r.elementid,r.branchid,r.versionid,v.parentid from XMEXPIMPPICKER p "
					+ "join XMVERSIONRELPICKER2ELEMENT r on p.pickerid=r.pickerid "
					+ "join XMELMTVERSION v on r.elementid=v.elementid and r.branchid=v.branchid and r.versionid=v.versionid) "
					+ "start with elementid=? "
					+ "connect by prior parentid=elementid order by level desc", DatabaseKind.ORACLE),
			q("with recursive VisibleElements(elementId,branchId,versionId,parentId)"
					+ "AS("
					+ "select r.elementid,r.branchid,r.versionid,v.parentid from XMEXPIMPPICKER p "
					+ "join XMVERSIONRELPICKER2ELEMENT r on p.pickerid=r.pickerid join XMELMTVERSION"
					+ " v on r.elementid=v.elementid and r.branchid=v.branchid"
					+ " and r.versionid=v.versionid"
					+ "),"
					+ "IncludedElements(elementId,parentId,level)"
					+ "AS("
					+ "select V.elementid,V.parentId,0 from VisibleElements V where elementId in(?)"
					+ "UNION select V.elementid,V.parentId,I.level+1 from VisibleElements V join IncludedElements I ON I.parentId=V.elementId"
					+ ")select elementId from IncludedElements order by level desc", DatabaseKind.POSTGRESQL)),

	/**
	 * Binds one element id and returns each domain its picked versions point to, once each and in
	 * ascending order.
	 */
	FETCH_DOMAIN_REF("Fetch Domain Refs", q("select /*+ ORDERED */ distinct d.todomainid from "
			+ "XMEXPIMPPICKER fx "
			+ "join XMVERSIONRELPICKER2ELEMENT fr on fx.pickerid=fr.pickerid "
			+ "join XMMODELRELDOMAIN2DOMAIN d on d.fromelementid=fr.elementid and d.frombranchid=fr.branchid and d.fromversionid=fr.versionid "
			+ "where fr.elementid=? order by d.todomainid")),

	/**
	 * Binds a domain id. Only pickers listed in XMEXPIMPPICKER are returned.
	 */
	FETCH_BASELINE("Fetch Baseline", q("select p.pickerkind,p.id,p.lastwriteby,p.lastwritedate,p.thename,"
			+ "p.descrser,p.propser "
			+ "from XMEXPIMPPICKER x join XMVERSIONPICKER p on p.id=x.pickerid where p.domainid=?")),

	/**
	 * Binds a configuration id.
	 */
	FETCH_MODEL_CONFIG("Fetch Model Configuration",
			q("select c.thename,c.thegroup,c.descrser,c.propser"
					+ " from XMVERSIONCONFIG c where c.id=?")),

	/**
	 * Binds a child configuration id and returns one row per direct base.
	 */
	FETCH_MODEL_CONFIG_BASES("Fetch Base Model Configurations",
			q("select baseId from XMVERSIONCONFIGREL where childId=?")),

	/**
	 * Binds a configuration id and returns the domain, kind and id of the picker on each of its
	 * lines.
	 */
	FETCH_DOMAIN_VERSION(
			"Fetch Domain Version",
			// PickerVersionLine
			q("select p.domainid,p.pickerkind,p.id from XMVERSIONCONFIGLINE l "
					+ "join XMVERSIONPICKER p on l.pickerid=p.id where l.configid=?"));

	/**
	 * Pairs SQL text with the database kinds it is written for. Entries written once call it
	 * without kinds and pass an empty array.
	 */
	private static Sql4Db q(String sql, DatabaseKind... dbKinds) {
		return new Sql4Db(sql, dbKinds);
	}

	// Builds a union over all versioned signature columns
	private static Sql4Db sign(DatabaseKind dbKind) {
		// Builds one branch per versioned signature column and joins the branches with union all.
		// The outer select fixes the column order.
		final StringBuilder sb = new StringBuilder(1111);
		sb.append("select id,kind,field,");
		final boolean isOra = (dbKind == DatabaseKind.ORACLE);
		if (isOra) {
			// Oracle also returns len, the stored length, and appends one space to a value exactly
			// 8000 characters long. Its rows are id, kind, field, len, sha, val.
			sb.append("length(val)len,sha,case when length(val)=8000 then concat(val,' ')else val end ");
		} else {
			// PostgreSQL rows carry no len: id, kind, field, sha, val.
			sb.append("sha,");
		}
		sb.append("val from(select x.elementid id,");
		// Filters a new list, leaving the collection from getAll as it is.
		final List<SignatureColumnMeta> allVersioned = new ArrayList<>(SignatureColumnMeta.getAll());
		for (Iterator<SignatureColumnMeta> it = allVersioned.iterator(); it.hasNext();) {
			final SignatureColumnMeta m = it.next();
			if (!m.isVersioned())
				it.remove();
		}
		// Throws IndexOutOfBoundsException if no column is versioned. first and last are compared
		// by identity to place aliases and separators.
		final SignatureColumnMeta first = allVersioned.get(0);
		final SignatureColumnMeta last = allVersioned.get(allVersioned.size() - 1);
		for (SignatureColumnMeta m : allVersioned) {
			// Only the first branch names its columns val, sha, kind and field, since a union
			// takes its column names from its first select.
			sb.append(m.getDataColName()).append(first == m ? " val," : ",");
			sb.append(m.getSignColName()).append(first == m ? " sha," : ",");
			// Detail columns use their type name as a literal kind; the others use the element
			// kind as text.
			if (m.isInDetail())
				sb.append('\'').append(m.getTypeName()).append('\'');
			else
				sb.append(isOra ? "to_char(v.elementkind)" : "to_char(v.elementkind,'9999')");
			// With columns A then B, the text reads x.elementid id, A's data col val, A's sign col
			// sha, kind expression kind, 'a' field from the joins on A's table. It then continues
			// with union all select x.elementid, B's data col, B's sign col, kind expression, 'b'
			// followed by from.
			sb.append(first == m ? " kind,'" : ",'").append(m.getDataName()).append(first == m ? "' field " : "'");
			sb.append("from XMEXPORTID x join XMEXPORTALLVERSIONS a on x.elementid=a.elementid join ");
			sb.append(m.getTableName());
			sb.append(" v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid");
			// Every branch but the last opens the next one.
			sb.append(last == m ? "" : " union all select x.elementid,");
		}
		// Closes the derived table. The PostgreSQL text aliases it as s, as PostgreSQL expects for
		// a subquery in FROM.
		sb.append(isOra ? ")" : ")s");
		// The result applies only to the given kind.
		return q(sb.toString(), dbKind);
	}

	/**
	 * Has one slot per DatabaseKind. getRaw hands out this array itself, not a copy.
	 */
	private String[] raw = new String[DatabaseKind.values().length];
	private final String logText;

	public String[] getRaw() {
		return raw;
	}

	/**
	 * Registers this constant and its SQL variants with Sql4Db.setQuery, then stores the log text.
	 */
	ESqlPrepareExportData(final String logText, final Sql4Db... sql4Db) {
		Sql4Db.setQuery(this, sql4Db);
		this.logText = logText;
	}

	@Override
	public String get(final DatabaseKind dbKind) {
		// The lookup for the given dialect is done by Sql4Db.get.
		return Sql4Db.get(this, dbKind);
	}

	/**
	 * Returns the step text given first in each constant.
	 */
	public String logText() {
		return logText;
	}
}
