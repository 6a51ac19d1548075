/*
 * Checks three refusals of an export, each wrapped in ServerInternalErrorException: start points
 * given together with pickers, an element the user may not read, and an element whose stored data
 * no longer matches its signature. assertRefused also proves that no export archive is left in the
 * temporary directory after a refusal.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bo.authorization.api.IAuthCurrent;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.signature.DataSignatureException;
import de.vw.exam.server.shared.common.exception.ExportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RefusalTest {
  @BeforeEach
  void loadSample() throws Exception {
    SampleModel.load();
  }

  @Test
  void refusesStartPointsAndPickersTogether() {
    final Throwable cause = assertRefused(() -> SampleModel.export(SampleModel.options(false, false, false),
        List.of("112"), List.of("511")));
    // The exporter's own refusal arrives as the cause, with the reason as its message.
    assertInstanceOf(ExportNotPossibleException.class, cause);
    assertEquals("Using both startPoints and pickers is not supported", cause.getMessage());
  }

  @Test
  void refusesWhatTheUserMayNotRead() {
    // An authorization double that throws only when the checked ids include element 113.
    final IAuthCurrent auth = new IAuthCurrent() {
      @Override
      public XmAuthUserPO getCurrentUser() {
        return new XmAuthUserPO("tester");
      }

      @Override
      public void checkReadable(final Set<Long> ids) {
        // 113 is a child of start point 112, so the read check covers elements added beyond the
        // start points.
        if (ids.contains(113L)) {
          throw new SecurityException("113 is not readable");
        }
      }
    };
    final Throwable cause = assertRefused(() -> SampleModel.export(auth, SampleModel.options(false, false, false),
        List.of("112"), null));
    assertInstanceOf(SecurityException.class, cause);
  }

  @Test
  void refusesDataThatNoLongerMatchesItsSignature() throws Exception {
    // Changing the stored description of 113 makes its data differ from its signature.
    SampleModel.execute("update XMELMTVERSION set descrser='<text>Changed</text>' where elementid=113");
    final Throwable cause = assertRefused(() -> SampleModel.export(SampleModel.options(false, false, false),
        List.of("112"), null));
    assertInstanceOf(DataSignatureException.class, cause);
    // The message must mention I113, 83 and Description, in this order.
    assertTrue(cause.getMessage().matches(".*I113.*83.*Description.*"), cause.getMessage());
  }

  /**
   * Runs the export, expects the refusal and that no archive is left behind; returns its cause.
   */
  private static Throwable assertRefused(final Executable export) {
    final File tmp = new File(System.getProperty("java.io.tmpdir"));
    // Counts the files named like TempFileUtil's archives before and after the export, so an
    // archive that was created but not removed is detected.
    final int archives = tmp.list((d, n) -> n.startsWith("export") && n.endsWith(".zip")).length;
    final ServerInternalErrorException e = assertThrows(ServerInternalErrorException.class, export);
    assertEquals(archives, tmp.list((d, n) -> n.startsWith("export") && n.endsWith(".zip")).length);
    // Equal messages mean the wrapper adds nothing to the cause's text.
    assertEquals(e.getCause().getMessage(), e.getMessage());
    return e.getCause();
  }
}
