/*
 * Writes log messages to standard output with no level prefix, so all five levels look alike.
 * Messages pass through FormatMessage. The exception variants append the exception message and one
 * line per stack frame, separated by the platform line separator.
 */
package com.zendenex.app.logging;

import com.zendenex.app.model.logging.ILogger;

import java.util.IllegalFormatException;

public class ConsoleLogger implements ILogger {

    @Override
    public void Info(String message, Object... paramList){
        String formatted = FormatMessage(message, paramList);
        System.out.println(formatted);
    }

    @Override
    public void Error(String message, Object... paramList) {
        System.out.println(FormatMessage(message, paramList));
    }

    @Override
    public void Warn(String message, Object... paramList) {
        System.out.println(FormatMessage(message, paramList));
    }

    @Override
    public void Debug(String message, Object... paramList) {
        System.out.println(FormatMessage(message, paramList));
    }

    @Override
    public void Fatal(String message, Object... paramList) {
        System.out.println(FormatMessage(message, paramList));
    }

    @Override
    public void FatalException(String message, Exception error, Object... paramList) {
        LogException(message, error, paramList);
    }

    /**
     * Not an override. For an argument whose static type is Exception, Java picks this overload
     * over the Throwable one, and both produce the same text.
     */
    public void ErrorException(String message, Exception error, Object... paramList) {
        LogException(message, error, paramList);
    }

    private String getLineSeparator() {
        return System.lineSeparator();
    }

    private void LogException(String message, Exception error, Object... paramList){

        String newMessage = FormatMessage(message, paramList);

        String exMessage = error.getMessage();
        if (exMessage != null){
            newMessage += getLineSeparator()+exMessage;
        }

        StackTraceElement[] stack = error.getStackTrace();
        // Each frame gets its own line; for example, a three-frame trace with a message adds four
        // lines after the formatted message.
        for (StackTraceElement el : stack){
            newMessage += getLineSeparator() + el.toString();
        }

        System.out.println(newMessage);
    }

    @Override
    public final void ErrorException(String message, Throwable error, Object... paramList) {
        String newMessage = FormatMessage(message, paramList);

        String exMessage = error.getMessage();
        if (exMessage != null){
            newMessage += getLineSeparator()+exMessage;
        }

        StackTraceElement[] stack = error.getStackTrace();
        for (StackTraceElement el : stack){
            newMessage += getLineSeparator() + el.toString();
        }

        System.out.println(newMessage);
    }

    /**
     * Formats only when arguments are passed. A bad pattern such as "%d" with a string argument,
     * or too few arguments, leaves the message unformatted rather than throwing. Without arguments
     * the text is returned as-is, so a literal "%" needs no escaping.
     */
    private String FormatMessage(String message, Object... paramList) {
        if (paramList != null) {
            if (paramList.length > 0) {
                try {
                    message = String.format(message, paramList);
                } catch (IllegalFormatException e) {
                }
            }
        }
        return message;
    }
}
