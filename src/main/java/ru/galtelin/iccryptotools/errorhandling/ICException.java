/*
 * Checked exception that pairs an integer error code with a message text. Constructors take the
 * text from an explicit non-empty message, otherwise from the ICError entry for the code, or else
 * build it from the code. getMessage adds a library prefix to that text.
 */
package ru.galtelin.iccryptotools.errorhandling;

/**
 * Исключение для всех ошибок,
 * возникающих при выполнении криптографических операций
 */
public class ICException extends Exception {
    private int m_ErrorCode;
    private String m_Message;

    public ICException(int errorCode) {
        m_ErrorCode = errorCode;

        ICError ice = ICError.get(errorCode);
        // For a code with no ICError entry, such as 42, the text becomes "Ошибка #42".
        if (ice == null)
            m_Message = "Ошибка #" + errorCode;
        else m_Message = ice.getInfo();
    }

    public ICException(ICError error) {
        m_ErrorCode = error.getValue();
        m_Message = error.getInfo();
    }

    public ICException(ICError error, String message) {
        m_ErrorCode = error.getValue();
        // A null or empty message falls back to the error's own info text.
        if (message == null || message.isEmpty())
            m_Message = error.getInfo();
        else
            m_Message = message;
    }

    public ICException(int errorCode, String message) {
        m_ErrorCode = errorCode;
        if (message == null || message.isEmpty()) {
            ICError ice = ICError.get(errorCode);
            if (ice == null)
                m_Message = "Ошибка #" + errorCode;
            else m_Message = ice.getInfo();
        }
        else
            m_Message = message;
    }

    public ICException(int errorCode, String message, Exception ex) {
        // Here the message is stored as given, even null or empty, with no lookup; the cause is
        // kept via the superclass.
        super(message, ex);
        m_ErrorCode = errorCode;
        m_Message = message;
    }

    public ICException(ICError error, String message, Exception ex) {
        super(message, ex);
        m_ErrorCode = error.getValue();
        m_Message = message;
    }

    @Override
    public String getMessage(){
        return "ICCryptoTools. " + m_Message;
    }

    /**
     * Returns the text without the prefix that getMessage adds.
     */
    public String getAdditionalMessage(){
        return m_Message;
    }

    public int getErrorCode(){
        return m_ErrorCode;
    }
}
