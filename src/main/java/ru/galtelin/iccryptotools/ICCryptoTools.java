package ru.galtelin.iccryptotools;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;

/**
 * Основной класс библиотеки: установка файлов криптобиблиотеки, загрузка закрытых ключей,
 * подпись, проверка подписи, зашифрование и расшифрование сообщений CMS.
 */
public class ICCryptoTools {

    /**
     * Рабочий каталог криптобиблиотеки (каталог установки), общий для всех классов библиотеки.
     */
    private static String _targetPath = "";

    /**
     * Имя файла с начальным заполнением программного датчика случайных чисел.
     */
    private static final String PRND_FILE = "prnd.db3";

    /**
     * Конструктор класса для установки файлов криптобиблиотеки ({@link #installFiles(String)}).
     */
    public ICCryptoTools() {
    }

    /**
     * Конструктор класса с указанием рабочего каталога криптобиблиотеки.
     * @param dllPath каталог, в который установлены файлы криптобиблиотеки
     */
    public ICCryptoTools(String dllPath) {
        _targetPath = dllPath;
    }

    /**
     * Возвращает рабочий каталог криптобиблиотеки.
     * @return путь к рабочему каталогу
     */
    public static String get_TargetPath() {
        return _targetPath;
    }

    /**
     * Устанавливает в каталог файлы, необходимые для работы криптобиблиотеки:
     * начальное заполнение программного датчика случайных чисел.
     * @param dllPath каталог установки
     * @throws ICException ошибка записи файлов
     */
    public void installFiles(String dllPath) throws ICException {
        File dir = new File(dllPath);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new ICException(ICError.ERR_WRITE_FILE, "Не удалось создать каталог: " + dllPath);
        byte[] seed = new byte[64];
        new SecureRandom().nextBytes(seed);
        try {
            Helper.writeToFile(dllPath + "/" + PRND_FILE, seed);
        } catch (IOException ioEx) {
            throw new ICException(ICError.ERR_WRITE_FILE, "Ошибка при записи файла: " + ioEx.getMessage(), ioEx);
        }
    }

    /**
     * Создает контекст криптобиблиотеки над рабочим каталогом.
     */
    private BicryptContext createContext(String gkPath, String uzPath) {
        return new BicryptContext(_targetPath, _targetPath + "/" + PRND_FILE, PublicKeyParamSet.B, gkPath, uzPath);
    }

    /**
     * Загружает закрытый ключ из файла (бумажный носитель), защищенный паролем.
     * @param path путь к файлу ключа
     * @param password пароль
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException файл не найден, пустой пароль или ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyFile(String path, String password) throws ICException {
        PrivateKey key = new PrivateKey(createContext("", ""), path, password);
        try {
            key.loadPrivateKeyFile(path, password);
        } catch (BicryptException bEx) {
            throw new ICException(bEx.getError());
        }
        return key;
    }

    /**
     * Загружает закрытый ключ с криптографического жетона (TM).
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyTM(int timeout) throws ICException {
        PrivateKey key = new PrivateKey(createContext("", ""));
        key.loadPrivateKeyTm(timeout);
        return key;
    }

    /**
     * Загружает закрытый ключ сервера электронной подписи (ФПСУ).
     * @param address адрес сервера
     * @param port порт сервера
     * @param timeout время ожидания ответа (мс.)
     * @param keyNumber номер ключа на сервере
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyFPSU(String address, int port, int timeout, int keyNumber) throws ICException {
        BicryptContext context = createContext("", "");
        context.setFpsu(address, port, timeout);
        PrivateKey key = new PrivateKey(context);
        key.loadPrivateKeyFpsu(keyNumber);
        return key;
    }

    /**
     * Загружает с криптографического жетона закрытый ключ, защищенный мастер-ключом.
     * @param masterKeyPath путь к файлу мастер-ключа
     * @param gkPath путь к файлу главного ключа
     * @param uzPath путь к файлу узлов замены
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException файл мастер-ключа не найден или ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyMK_TM(String masterKeyPath, String gkPath, String uzPath, int timeout) throws ICException {
        PrivateKey key = new PrivateKey(createContext(gkPath, uzPath), masterKeyPath, true, "");
        key.loadPrivateKeyMK_TM(Helper.readFile(new File(masterKeyPath)), timeout);
        return key;
    }
}
