/*
 * Supplies the short code that ExamLogger writes in front of each log message.
 */
package de.vw.exam.server.shared.common.log;

public interface ILogCode {
  String code();
}
