/*
 * Runs one export of the sample model from the command line. main turns its arguments into export
 * options and an id list, fills the current thread's caller context through fillCallerContext,
 * then passes both to a ModelExporter and prints the archive path and every zip entry name.
 * PrintingMonitor receives the exporter's progress and prints the total and each task name. The
 * caller context is kept per thread, so fillCallerContext must run on the same thread that calls
 * export.
 */
package de.vw.exam.example;

import de.vw.exam.server.bo.modelling.modelexporter.ModelExporter;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;
import de.vw.exam.stubs.AuthCurrentStandIn;
import de.vw.exam.stubs.ModelAPIStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Does the caller's part for the sample model (example/sample.sql): fills the caller context,
 * exports and prints the archive's path and entries.
 * Arguments: [--report] [--core-only] [--domain] [--pickers] id... (start points, or picker ids
 * with --pickers).
 */
public final class ExportExample {
  private ExportExample() {
  }

  public static void main(final String[] args) throws Exception {
    final ExportOptionsTO options = new ExportOptionsTO();
    final List<String> ids = new ArrayList<>();
    boolean byPickers = false;
    // Flags may come in any order and may repeat. Every other argument, an unknown flag included,
    // is taken as an id. For example, "--pickers 511 521" gives picker ids 511 and 521 and no
    // start points.
    for (final String arg : args) {
      switch (arg) {
        case "--report" -> options.setCreateReport(true);
        case "--core-only" -> options.setCoreOnly(true);
        case "--domain" -> options.setExportDomain(true);
        case "--pickers" -> byPickers = true;
        default -> ids.add(arg);
      }
    }
    fillCallerContext();
    final ModelExporter exporter = new ModelExporter(new ModelAPIStandIn(), new AuthCurrentStandIn(),
        new ParentHierarchy(), new PrintingMonitor());
    // Exactly one of the two lists is passed and the other is null: without --pickers the ids are
    // start points, and with it they are picker ids.
    final File archive = exporter.setOptions(options).export(byPickers ? null : ids, byPickers ? ids : null,
        "Example");
    System.out.println(archive.getAbsolutePath());
    // The try-with-resources closes the zip once its entry names have been printed.
    try (ZipFile zip = new ZipFile(archive)) {
      Collections.list(zip.entries()).forEach(e -> System.out.println("  " + e.getName()));
    }
  }

  /**
   * As the server does for a caller of the sample model: model "Sample", its configuration 600
   * "Release", and the pickers whose elements the caller sees, the unversioned one among them.
   */
  public static void fillCallerContext() {
    // Clearing first drops any pickers left on this thread by an earlier call, because each add
    // replaces only the picker of the same domain.
    CallerContext.clearCurrentModelConfigurationAndPickers();
    CallerContext.setCurrentModel("Sample", 600L, "Release");
    // The null domain makes this the unversioned picker, stored under the null key. None of the
    // three pickers is invisible, and all use branch 1.
    CallerContext.addVersionPicker(
        CallerContext.makeVersionPicker(500, "Unversioned", VersionPickerKind.LATEST, null, 1, false));
    CallerContext.addVersionPicker(CallerContext.makeVersionPicker(511, "Library Release 1",
        VersionPickerKind.MODEL_DOMAIN_BASELINE, 110L, 1, false));
    CallerContext.addVersionPicker(CallerContext.makeVersionPicker(521, "Tests published",
        VersionPickerKind.LATEST_PUBLISHED, 120L, 1, false));
  }

  /**
   * Prints each task.
   */
  public static final class PrintingMonitor implements IJobProgressMonitor {
    @Override
    public void start(final int totalWork) {
      System.out.println("Export of " + totalWork + " steps");
    }

    @Override
    public void beginTask(final String taskName) {
      System.out.println("- " + taskName);
    }

    @Override
    public void worked(final int work) {
      // only the tasks are printed
    }

    /**
     * This returns normally every time, so an export watched by this monitor cannot be stopped
     * from here.
     */
    @Override
    public void checkCancel() {
      // never cancelled
    }
  }
}
