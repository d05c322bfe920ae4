package ru.galtelin.iccryptotools;

import java.io.File;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.BicryptPrivateKey;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;

/**
 * Представляет объект закрытого ключа пользователя.
 */
public class PrivateKey {

    private BicryptContext m_Context = null;
    private BicryptPrivateKey m_Key = null;
    /**
     * Status reported until a key is loaded, or the code passed to the error constructor.
     */
    private int m_Status = -1;

    /**
     * Конструктор класса (с указанием кода ошибки).
     * @param error_status код ошибки при работе с ключом.
     */
    public PrivateKey(int error_status) {
        this.m_Status = error_status;
    }


    /**
     * Конструктор класса с инициализацией на криптографическом жетоне.
     * @param context контекст библиотеки Бикрипт
     * @throws ICException
     */
    public PrivateKey(BicryptContext context) throws ICException {
        // No key is loaded here. One of the load methods must be called before signBuffer.
        m_Context = context;
    }

    /**
     * Конструктор класса с инициализацией на бумажном носителе.
     * @param context контекст библиотеки Бикрипт
     * @param confidentFileName путь до файла
     * @param password значение пароля
     * @throws ICException
     */
    public PrivateKey(BicryptContext context, String confidentFileName, String password) throws ICException {
        m_Context = context;
        File keyFile = new File(confidentFileName);
        if (!keyFile.exists()) {
            throw new ICException(ICError.ERR_OPEN_FILE, "Не удалось обнаружить файл: " + confidentFileName);
        }
        // The constructor only checks that the file exists and the password is non-empty. The key
        // itself is loaded by loadPrivateKeyFile.
        if (password.isEmpty()) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Пароль не может быть пустым.");
        }
    }

    /**
     * Конструктор класса с инициализацией с использованием мастер-ключа.
     * @param context контекст библиотеки Бикрипт
     * @param masterKeyPath путь до файла с мастер-ключом
     * @param onTM использование ключа на ЭП.
     * @param confidentFileName путь до файла
     * @throws ICException
     */
    public PrivateKey(BicryptContext context, String masterKeyPath, boolean onTM, String confidentFileName) throws ICException {
        m_Context = context;
        File masterKeyFile = new File(masterKeyPath);
        if (!masterKeyFile.exists()) {
            throw new ICException(ICError.ERR_OPEN_FILE, "Не удалось обнаружить файл: " + masterKeyPath);
        }
        // With a key on the token (onTM), the key file is not required to exist.
        if (!onTM) {
            File keyFile = new File(confidentFileName);
            if (!keyFile.exists()) {
                throw new ICException(ICError.ERR_OPEN_FILE, "Не удалось обнаружить файл: " + confidentFileName);
            }
        }
    }


    /**
     * Null until one of the load methods has been called.
     */
    protected BicryptPrivateKey getKey() {
        return m_Key;
    }


    /**
     * Возвращает идентификатор закрытого ключа.
     * @return идентификатор закрытого ключа
     */
    public String getKeyIdent() {
        if (m_Key != null) {
            return m_Key.getKeyIdent();
        } else {
            return "";
        }
    }


    // Статус операции
    public int getStatus() {
        // Once a key object exists, its own status overrides m_Status.
        if (m_Key != null) {
            return m_Key.getStatus();
        } else {
            return m_Status;
        }
    }

    /**
     * Возвращает строку статуса операции по соответствующему коду традиционной библиотеки.
     * @param status код статуса
     * @return строка статуса
     */
    public String getMsgStatus(int status) {
        // Looks up the code in ICError, independent of this key. Unknown codes give "Ошибка
        // #<code>".
        ICError ice = ICError.get(status);
        if (ice == null) {
            return "Ошибка #" + status;
        } else {
            return ice.getInfo();
        }
    }

    /**
     * Возвращает значение идентификатора носителя
     * @return значение идентификатора носителя
     */
    public String getKeyMediaId() {
        if (m_Key != null) {
            return m_Key.getTmNumber();
        } else {
            return "";
        }
    }

    /**
     * Инициализация закрытого ключа на CКЗИ.
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return значение статуса операции
     */
    public int loadPrivateKeyTm(int timeout) throws ICException {
        // Номер тома = 0
        // таймаут = 10 раз в секунду
        int tries = timeout / 600;
        // Total wait is about tries seconds. For example, timeout 3000 gives tries 5, so up to 50
        // attempts with about 5 s of sleep. Any timeout below 600 still allows 10 attempts.
        if (tries < 1) tries = 1;
        try {
            for (int i = 0; i < tries * 10; i++) {
                m_Key = m_Context.loadPrivateKey(0);
                if (m_Key.getStatus() == BicryptError.ERR_OK.value()) break;
                // Only a missing token is retried. Any other error ends the loop at once.
                if (m_Key.getStatus() != BicryptError.ERR_NO_TM_ATTACHED.value()) break;
                Thread.sleep(100);
            }
        } catch (BicryptException bEx) {
            throw new ICException(bEx.getError());
        } catch (InterruptedException iEx) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Исключение (InterruptedException): " + iEx.getMessage());
        }

        // If every attempt failed, this is the status of the last attempt.
        m_Status = m_Key.getStatus();
        return m_Status;
    }


    /**
     * Инициализация закрытого ключа на бумажном носителе.
     * @param confidentFileName полный путь к файлу закрытого ключа
     * @param password строка пароля
     * @return значение статуса операции
     * @throws BicryptException Исключение при работе с Бикрипт
     */
    public int loadPrivateKeyFile(String confidentFileName, String password) throws BicryptException {
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++) {
            //TODO: Найти текущий жетон и загрузить ключ
        }
        // Volume 0 is used, as in loadPrivateKeyTm.
        m_Key = m_Context.loadPrivateKey(0, password, confidentFileName);
        m_Status = m_Key.getStatus();
        return m_Status;
    }

    /**
     * Инициализация закрытого ключа из ФПСУ.
     * @param keyNumber номер ключа, с которым выполняем операцию.
     * @return значение статуса операции
     */
    public int loadPrivateKeyFpsu(int keyNumber) {
        // Unlike the other loaders, this one declares no checked exception.
        m_Key = m_Context.loadFpsuSecrKey(keyNumber);
        m_Status = m_Key.getStatus();
        return m_Status;
    }

    /**
     * Инициализация закрытого ключа из ключа пользователя на ЭП.
     * @param masterKey значение мастер-ключа
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return значение статуса операции
     */
    public int loadPrivateKeyMK_TM(byte[] masterKey, int timeout) throws ICException {
        // Номер тома = 0
        // таймаут = 10 раз в секунду
        int tries = timeout / 600;
        // Same timing as loadPrivateKeyTm. For example, timeout 1200 gives 20 attempts, about 2 s.
        if (tries < 1) tries = 1;
        try {
            for (int i = 0; i < tries * 10; i++) {
                // true selects the key on the token, so no file name is passed.
                m_Key = m_Context.loadPrivateKeyMK(0, masterKey, true, "");
                if (m_Key.getStatus() == BicryptError.ERR_OK.value()) break;
                if (m_Key.getStatus() != BicryptError.ERR_NO_TM_ATTACHED.value()) break;
                Thread.sleep(100);
            }
        } catch (BicryptException bEx) {
            throw new ICException(bEx.getError());
        } catch (InterruptedException iEx) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Исключение (InterruptedException): " + iEx.getMessage());
        }

        m_Status = m_Key.getStatus();
        return m_Status;
    }

    /**
     * Инициализация закрытого ключа из ключа пользователя на бумажном носителе.
     * @param masterKey значение мастер-ключа
     * @return значение статуса операции
     * @param confidentFileName полный путь к файлу
     * @throws BicryptException Исключение библиотеки Бикрипт
     */
    public int loadPrivateKeyMK_File(byte[] masterKey, String confidentFileName) throws BicryptException {
        // false selects the key file named by confidentFileName.
        m_Key = m_Context.loadPrivateKeyMK(0, masterKey, false, confidentFileName);
        m_Status = m_Key.getStatus();
        return m_Status;
    }



    /**
     * Подписывает массив байтов.
     *
     * @param buffer Массив байтов
     * @return Массив байтов подписи
     */
    public byte[] signBuffer(byte[] buffer) throws ICException {
        try {
            // Signing needs a loaded key with status ERR_OK. Otherwise ERR_BAD_KEY is thrown
            // before the library is called.
            if ((m_Key == null) || (m_Key.getStatus() != BicryptError.ERR_OK.value())) {
                throw new ICException(ICError.ERR_BAD_KEY, "Не загружен закрытый ключ");
            }
            return m_Key.signBuffer(buffer);
        } catch (BicryptException bEx) {
            throw new ICException(bEx.getError());
        }
    }
}
