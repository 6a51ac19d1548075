/*
 * Plain holder for the three switches of an export: write a report, export only the core, and
 * include model domains. All three start as false.
 */
package de.vw.exam.shared.ws1.model;

public class ExportOptionsTO {
  private boolean createReport;
  private boolean coreOnly;
  private boolean exportDomain;

  public boolean isCreateReport() {
    return this.createReport;
  }

  public void setCreateReport(final boolean createReport) {
    this.createReport = createReport;
  }

  public boolean isCoreOnly() {
    return this.coreOnly;
  }

  public void setCoreOnly(final boolean coreOnly) {
    this.coreOnly = coreOnly;
  }

  public boolean isExportDomain() {
    return this.exportDomain;
  }

  public void setExportDomain(final boolean exportDomain) {
    this.exportDomain = exportDomain;
  }
}
