/*
 * Maps the integer error codes of a cryptographic toolkit to named constants, each carrying a
 * Russian-language description. The constants are grouped as general errors, TM key errors,
 * network key errors, e-signature server errors and ASN.1 CMS errors. When the enum class
 * initializes, a static map is built once from every constant's code. After that, get turns a raw
 * integer back into its constant, and getValue and getInfo read the code and its message.
 */
package ru.galtelin.iccryptotools.errorhandling;

import java.util.HashMap;

public enum ICError {
    // Общие коды ошибок
    ERR_OK(0, "Ошибок нет"),
    ERR_MEM(1, "Недостаточно памяти"),
    ERR_BAD_SIGN(2, "Подпись неверна"),
    ERR_BAD_LEN(3, "Длина буфера неверна"),
    ERR_BAD_USER(4, "Номер пользователя неверен"),
    ERR_CRYDRV(5, "Ошибка платы Криптон"),
    ERR_INIT_CRYMASK(6, "Ошибка декодирования мастер-ключа"),
    /**
     * Code 7 is skipped, so get(7) finds no entry and returns null.
     */
    ERR_NOT_SUPPORTED(8, "Не поддерживаемая функция"),
    ERR_CRC_SK_FILE(9, "Ошибка чтения файла с секретным ключом"),
    ERR_THREAD(10, "Ошибка многопоточности"),
    ERR_NO_SIGN(11, "Нет подписи"),
    ERR_OPEN_FILE(12, "Ошибка открытия файла"),
    ERR_OPEN_MK_FILE(13, "Ошибка открытия файла с мастер ключом"),
    ERR_OPEN_PUB(14, "Ошибка открытия файла с открытым ключом"),
    ERR_OPEN_SK_FILE(15, "Ошибка открытия файла с секретным ключом"),
    ERR_TOO_MANY(16, "Слишком большой буфер"),
    ERR_READ_SK_FILE(17, "Ошибка чтения файла с секретным ключом"),
    ERR_READ_MK_FILE(18, "Ошибка чтения файла с мастер-ключом"),
    ERR_SIGN_NO_REG(19, "Идентификатор подписи не зарегистрирован в базе"),
    ERR_BAD_SELFTEST(20, "Ошибка. Компьютер не соответствует требованиям библиотеки Бикрипт"),
    ERR_GK_READ(21, "Ошибка чтения главного ключа"),
    ERR_UZ_READ(22, "Ошибка чтения узлов замены"),
    ERR_CRC_GKUZ(23, "Ошибка контрольной суммы главного ключа"),
    ERR_GKUZ_PSW(24, "Главный ключ требует ввода пароля"),
    ERR_DSCH(25, "Не найден датчик случайных чисел"),
    ERR_CRC_TM(26, "Ошибка контрольных сумм при чтении таблетки"),
    ERR_LOAD_GRN_DLL(27, "Ошибка загрузки зависимых библиотек"),
    ERR_STOP(28, "Ошибка в процессе инициализации ПДСЧ"),
    // Коды для работы с TM ключами
    ERR_TMDRV_NOT_FOUND(29, "Ошибка использования TM-устройства - нет драйвера TMDRV"),
    ERR_NO_TM_ATTACHED(30, "Не приложена таблетка к съемнику"),
    ERR_READ_TM(31, "Ошибка чтения TM"),
    ERR_BAD_PARAM(32, "Ошибка в параметрах функции"),
    ERR_BAD_HANDLE(33, "Используется некорректный хендл"),
    ERR_HANDLE_TYPE(34, "Используется некорректный тип хендла"),
    ERR_WRITE_TM(35, "Ошибка работы с программным датчиком - требуется инициализация"),
    // Коды сетевых ключей
    ERR_READ_NET_FILE(37, "Ошибка чтения файла сетевых ключей"),
    ERR_INIT(39, "Ошибка инициализации структуры - структура не проинициализирована"),
    ERR_LOAD_KEY(40, "Ошибка загрузки ключа"),
    ERR_NET_KEY(42, "Ошибка сетевого ключа"),
    ERR_NO_CRYP(43, "Буфер не зашифрован"),
    ERR_BAD_CRYP(44, "Ошибка расшифрования буфера"),
    ERR_FILE_KEY(45, "Ошибка файлового ключа"),
    ERR_READ_FILE(46, "Ошибка чтения файла"),
    ERR_WRITE_FILE(47, "Ошибка записи файла"),
    ERR_COMPRESS(48, "Ошибка архивирования данных"),
    ERR_MORE_DATA(49, "Ошибка. Длина буфера недостаточна"),
    // Коды ошибок с сервером электронных подписей
    ERR_DEVICE_NOT_FOUND(101, "Ошибка сервера ЭП. Устройство не найдено"),
    ERR_NO_SOCKET(102, "Ошибка сервера ЭП. Нет сокета"),
    ERR_NO_RESOLVE(103, "Ошибка сервера ЭП. ERR_NO_RESOLVE"),
    ERR_NO_RESPONSE(104, "Ошибка сервера ЭП. Нет отклика"),
    ERR_BAD_PACKET(105, "Ошибка сервера ЭП. Неверная структура пакета"),
    ERR_NO_TCPIP(106, "Ошибка сервера ЭП. Не поддерживается протокол TCPIP"),
    ERR_NO_KEY(107, "Ошибка сервера ЭП. Ключ не найден"),
    ERR_FPSU_BAD_PARAM(108, "Ошибка сервера ЭП. Некорректный параметр"),
    ERR_DRIVER_INTERNAL(109, "Ошибка сервера ЭП. Внутренняя ошибка драйвера"),
    ERR_TIMEOUT(110, "Ошибка сервера ЭП. Превышено время ожидания"),
    ERR_BAD_VERSION(111, "Ошибка сервера ЭП. Некорректная версия"),
    /**
     * These four codes lie far outside the 101–111 server range, but get still resolves them
     * because the lookup is keyed by exact value, not by range.
     */
    ERR_NOT_USED_TMDRV(11110, "Ошибка драйвера TM"),
    ERR_NOT_USED_DSCH(11111, "Ошибка ДСЧ"),
    ERR_NOT_USED_GKUZ(11112, "Ошибка ГК, УЗ"),
    ERR_FPSU_NOT_FOUND(11200, "Сервер ЭП не найден"),
    // Ошибки при работе с ASN.1 cms
    ERR_STRUCT_VALUE_NOT_SET(311, "Не задано значение элемента структуры ASN.1"),
    ERR_NOT_SIGNED_DATA_TYPE(314, "CMS содержит данные с типом отличным от 'Data'"),
    ERR_CMS_NO_SIGNER_INFO(315, "Отсутствует информация о подписантах"),
    ERR_DIFFERENT(320, "Обнаружено различие в объектах"),
    ERR_NOT_ISSUER_CERTIFICATE(321, "Не удалось построить цепочку до сертификата издателя"),
    ERR_TIME_ATTR_NOT_FOUND(423, "Отсутствует атрибут со временем подписи"),
    ERR_DIGEST_ATTR_NOT_FOUND(424, "Отсутствует атрибут с хэшом данных"),
    ERR_UNKNOWN_SIGNER(425, "Отсутствует информация, идентифицирующая подписанта"),
    ERR_CERT_NOT_FOUND(426, "Сертификат не обнаружен"),
    ERR_CERT_IN_CRL(427, "Сертификат содержится в списке отозванных"),
    ERR_BAD_ALG(428, "Алгоритм не поддерживается библиотекой"),
    ERR_BAD_KEY(429, "Ошибка ключа"),
    ERR_BAD_CRL_SIGN(430, "Подпись СОС не верна"),
    ERR_CRL_TIME(431, "Время действия СОС еще не наступило или уже истекло"),
    ERR_ENCRYPT(540, "Ошибка при зашифровании данных"),
    ERR_DECRYPT(545, "Ошибка при расшифровании данных"),
    ERR_NOT_ENVELOPED_DATA_TYPE(546, "CMS содержит данные с типом отличным от 'EnvelopedData'");
    /**
     * Every code in the list is distinct, which the lookup relies on. If two constants shared a
     * code, the later one in declaration order would replace the earlier in the map, and get would
     * never return the earlier one.
     */
    private final int _value;
    private final String _info;
    /**
     * This map is written only by the static block below and is read-only afterward. The enum
     * constructor cannot fill it, because an enum constructor may not refer to a non-constant
     * static field.
     */
    private static final HashMap<Integer, ICError> lookup = new HashMap<>();
    static {
        for (ICError ice : values()) {
            lookup.put(ice.getValue(), ice);
        }
    }

    ICError(int value, String info) {
        this._value = value;
        this._info = info;
    }

    public int getValue() {
        return _value;
    }
    /**
     * Returns the Russian message text, such as "Подпись неверна" for ERR_BAD_SIGN.
     */
    public String getInfo() { return _info; }

    /**
     * The int is autoboxed to an Integer key for the map. For example, get(44) returns
     * ERR_BAD_CRYP, while an unlisted code such as -1 or 7 returns null, so callers must handle a
     * null result.
     */
    public static ICError get(int error) {
        return lookup.get(error);
    }
}
