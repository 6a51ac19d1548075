package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.signature.DataSignatureException;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.shared.common.FullNameStringFetcher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.jdt.annotation.Checks;

/**
 * Class that does a check on the Signature data of all related database table signature.
 */
public class ExportSignaturesChecker {

	private final SignatureGenerator signatureGenerator;
	private final Statement stmt;

	public ExportSignaturesChecker(ConnectionWrapper connection) throws GeneralSecurityException, IOException, SQLException {
		this.stmt = connection.getStatement();
		this.signatureGenerator = SignatureGenerator.getDefault();
	}

	/**
	 * Checks all data in the database against the stored signature and throws DataSignatureException when
	 * the check fails
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	@SuppressWarnings("resource")
	public int go(DatabaseKind dbKind) throws SQLException, GeneralSecurityException {
		int cnt = 0;

		// The try-with-resources closes the statement held by this instance, so go can run only
		// once per instance. A second call would run its query on a closed statement.
		try (Statement stmt = this.stmt) {
			try (ResultSet rs = stmt.executeQuery(ESqlPrepareExportData.FETCH_SIGNATURES_DATA.get(dbKind))) {
				while (rs.next()) {
					cnt++;
					checkRow(dbKind, rs);
				}
			}
		}

		return cnt;

	}

	private void checkRow(DatabaseKind dbKind, ResultSet rs) throws SQLException, GeneralSecurityException {
		String data = rs.getString("val");
		String signature = rs.getString("sha");

		// On Oracle, a value of length 8001 whose declared length is 8000 is cut back to 8000 characters
		if(dbKind == DatabaseKind.ORACLE && data != null && data.length() == 8001) {
			String declaredLength = rs.getString("len");
			if("8000".equals(declaredLength)) {
				data = data.substring(0, 8000);
			}
		}

		// Stops at the first row whose signature does not validate. The row count is returned only
		// when every row passed.
		boolean ok = this.signatureGenerator.validateSignature(data, signature);
		if (!ok) {
			// Null kind or field columns fall back to placeholder text so the exception always
			// names a table and a column.
			String id = "I" + rs.getString("id");
			String kind = Checks.nonNullElse(rs.getString("kind"),"Unknown table");
			String field = Checks.nonNullElse(rs.getString("field"),"unknown column");

			FullNameStringFetcher element = new FullNameStringFetcher(id);
			throw new DataSignatureException(element, kind, field, null);
		}
	}

}
