/*
 * Shared SQL pieces: FROM_EXPORT_JOIN ends with join so a table name follows, and V_ON_EBV binds
 * that table as v on element, branch and version.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

public interface SqlFragment {
  String FROM_EXPORT_JOIN= " from XMEXPORTID x join XMEXPORTALLVERSIONS a on x.elementid=a.elementid join ";
  String V_ON_EBV= " v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid ";
  String V_ON_EBV_UA= " v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid union all select x.elementid,";
}
