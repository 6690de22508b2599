/*
 * Static Groovy helpers that move keys and certificates between PEM or DER files and Java KeyStore
 * files, and compute certificate fingerprints. Each import method opens the store from its file
 * (or starts an empty one if the file is absent), adds entries, and then rewrites the whole file
 * with the same password. Export methods require an existing store and pass each entry to
 * writeToPemFile, which writes files into the current working directory. All PEM reading goes
 * through loadObjectFromPemFile, which returns only the first object in the file; the typed
 * loaders then convert that object. Fingerprints are digests of a certificate's DER encoding,
 * formatted by toHexString.
 */
package com.welrotec.security

import java.math.BigInteger
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Предоставляет операции для работы с сертификатами и ключами.
 */
class CertificateUtils {
    static {
        // Runs once when the class is loaded, so the "BC" provider named in the converter calls
        // below is installed before any method can run.
        registerBouncyCastleProvider()
    }

    /**
     * Безусловно регистрирует в системе как имплементацию безопасности BouncyCastle.
     */
    static void registerBouncyCastleProvider() {
        // Security.addProvider appends the provider at the lowest preference, and returns -1
        // without adding anything if a provider with the same name is already installed, so
        // repeated calls leave the provider list unchanged.
        Security.addProvider(new BouncyCastleProvider())
    }

    /**
     * Создаёт или открывает хранилище ключей и добавляет в него новые сертификаты.
     *
     * @param keyStoreType тип хранилища ключей, (e.g. JKS, PKCS12)
     * @param keyStoreFile путь к файлу хранилища (будет создан если не существует)
     * @param keyStorePassword пароль к файлу хранилища
     * @param certificates список файлов сертификатов в формате PEM
     */
    static void importTrustedCertificates(String keyStoreType, String keyStoreFile, String keyStorePassword,
                                          List<File> certificates) {
        // A null stream makes KeyStore.load create a new empty store, so a missing file results in
        // a fresh store that is written out at the end.
        def keystoreInputStream = new File(keyStoreFile).exists() ? new FileInputStream(keyStoreFile) : null

        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        // load must run before any setCertificateEntry call, because an uninitialized KeyStore
        // rejects entry operations; with an existing file, the password is also used to check the
        // store's integrity.
        keyStore.load(keystoreInputStream, keyStorePassword.toCharArray())
        keystoreInputStream?.close()

        CertificateFactory factory = CertificateFactory.getInstance("X.509")
        for (certificateFile in certificates) {
            // Only the first certificate in each file is read; the X.509 factory accepts either
            // Base64 with PEM headers or raw DER.
            Certificate certificate = certificateFile.withInputStream { factory.generateCertificate(it) }
            // The alias is the bare file name including its extension, so "ca.pem" becomes the
            // alias "ca.pem", and a second file with the same name replaces the earlier entry.
            keyStore.setCertificateEntry(certificateFile.getName(), certificate)
        }

        // Overwrites the store file in place with every old and new entry, protected by the same
        // password used to load it.
        new File(keyStoreFile).withOutputStream { stream ->
            keyStore.store(stream, keyStorePassword.toCharArray())
        }
    }

    /**
     * Импортирует приватный ключ и связанный с ним сертификат в хранилище ключей.
     *
     * @param keyStoreType тип хранилища ключей, (e.g. JKS, PKCS12)
     * @param keyStoreFileName путь к файлу хранилища
     * @param password пароль к файлу хранилища
     * @param privateKeyFileName путь к файлу с приватным ключом в формате PEM
     * @param certificateFileName путь к файлу сертификата, соответствующего ключу, в формате PEM
     * @param alias имя записи в хранилище
     */
    static void importKeyAndCertificate(
            String keyStoreType, String keyStoreFileName, String password,
            String privateKeyFileName, String certificateFileName,
            String alias
    ) {
        // The key and certificate are parsed before the store is opened, so a malformed PEM file
        // fails before the store file is rewritten.
        PrivateKey privateKey = loadPrivateKeyFromPemFile(privateKeyFileName)
        Certificate certificate = loadCertificateFromPemFile(certificateFileName)
        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        def keyStoreFile = new File(keyStoreFileName)
        def keystoreInputStream = keyStoreFile.exists() ? new FileInputStream(keyStoreFile) : null
        keyStore.load(keystoreInputStream, password.toCharArray())
        keystoreInputStream?.close()
        // The chain has only this one certificate, so no issuer certificates are stored alongside
        // the key.
        Certificate[] certificates = [certificate]
        // The private key is protected with the store password as well; exportKeyAndCertificate
        // and exportAll rely on this when they read the key back with that same password.
        keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), certificates)

        keyStoreFile.withOutputStream {
            keyStore.store(it, password.toCharArray())
        }
    }

    /**
     * Создаёт самоподписанный сертификат на открытый RSA-ключ и сохраняет в заданном хранилище.
     *
     * @param keyStoreType тип хранилищ ключей
     * @param keyStoreFile файл хранилища ключей
     * @param keyStorePassword пароль хранилища ключей
     * @param pemFile путь к файлу открытого RSA-ключа в формате PEM
     * @param certificateName имя сертификата в хранилище ключей
     */
    static void importRsaPublicKey(
            String keyStoreType, String keyStoreFile, String keyStorePassword,
            String pemFile, String certificateName
    ) {

        // setTime(0) moves the start of validity back to the Unix epoch, so the certificate is
        // already valid at any current time.
        Date notBefore = new Date()
        notBefore.setTime(0)
        Calendar notAfter = Calendar.getInstance()
        // Validity ends 42 years after the moment of the call.
        notAfter.add(Calendar.YEAR, 42)
        String subjectName = "C=ANY, ST=ANY, O=any.com, CN=notreal@example.com"
        // Every certificate made through this overload has the same fixed subject and serial
        // number; only the alias and the public key differ.
        BigInteger serialNumber = new BigInteger("900")

        importRsaPublicKey(keyStoreType, keyStoreFile, keyStorePassword,
                pemFile, certificateName, subjectName, serialNumber, notBefore, notAfter.getTime()
        )
    }
    /**
     * Создаёт самоподписанный сертификат на открытый RSA-ключ и сохраняет в заданном хранилище.
     *
     * @param keyStoreType тип хранилищ ключей
     * @param keyStoreFile файл хранилища ключей
     * @param keyStorePassword пароль хранилища ключей
     * @param pemFile путь к файлу открытого RSA-ключа в формате PEM
     * @param certificateName имя сертификата в хранилище ключей
     * @param subjectName имя субъекта сертификата в формате X500 (e.g. "C=ANY, ST=ANY, O=any.com, CN=notreal@example.com")
     * @param serialNumber серийный номер сертификата
     * @param notBefore дата начала действия сертификата
     * @param notAfter дата окончания действия сертификата
     */
    static void importRsaPublicKey(
            String keyStoreType, String keyStoreFile, String keyStorePassword,
            String pemFile, String certificateName,
            String subjectName, BigInteger serialNumber,
            Date notBefore, Date notAfter
    ) {

        def keystoreInputStream = new File(keyStoreFile).exists() ? new FileInputStream(keyStoreFile) : null
        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        keyStore.load(keystoreInputStream, keyStorePassword.toCharArray())
        keystoreInputStream?.close()

        X500Name subjName = new X500Name(subjectName)
        // The PEM file must hold a SubjectPublicKeyInfo ("PUBLIC KEY" block) with an RSA key; any
        // other object or key type fails at one of the two casts.
        RSAKeyParameters rsa = (RSAKeyParameters) PublicKeyFactory.createKey((SubjectPublicKeyInfo) loadObjectFromPemFile(pemFile))
        // Rebuilds a JCA PublicKey from the modulus and exponent, so the certificate builder can
        // take the key as a java.security object.
        RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(rsa.getModulus(), rsa.getExponent())
        KeyFactory keyFactory = KeyFactory.getInstance("RSA")
        PublicKey publicKey = keyFactory.generatePublic(rsaSpec)

        // Subject and issuer are the same name, so the certificate is self-issued.
        JcaX509v3CertificateBuilder x509Builder = new JcaX509v3CertificateBuilder(
                subjName, serialNumber, notBefore, notAfter, subjName, publicKey)

        // The signature comes from a freshly generated 2048-bit RSA pair that is not stored
        // anywhere, not from the key read from pemFile; the certified public key and the signing
        // key are therefore different.
        KeyPairGenerator signKeyGenerator = KeyPairGenerator.getInstance("RSA")
        signKeyGenerator.initialize(2048)
        KeyPair signKeys = signKeyGenerator.generateKeyPair()

        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256WITHRSA")
        ContentSigner signer = signerBuilder.build(signKeys.getPrivate())

        JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
        X509Certificate selfSignedCert = converter.getCertificate(x509Builder.build(signer))
        // Stored as a trusted-certificate entry with no private key, replacing any existing entry
        // under certificateName.
        keyStore.setCertificateEntry(certificateName, selfSignedCert)

        new File(keyStoreFile).withOutputStream {
            keyStore.store(it, keyStorePassword.toCharArray())
        }
    }

    /**
     * Экспортирует пару ключ-сертификат из хранилища ключей в формате PEM
     * <p>
     * Будет создан файл {@code <alias>.key} с приватным ключом и {@code <alias>.crt} с сертификатом
     *
     * @param keyStoreType тип хранилищ ключей
     * @param keyStoreFile файл хранилища ключей
     * @param keyStorePassword пароль хранилища ключей
     * @param alias имя ключа и сертификата
     *
     */
    static void exportKeyAndCertificate(String keyStoreType, String keyStoreFile, String keyStorePassword,
                                         String alias) {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        // Unlike the import methods, this requires the store file to exist, and withInputStream
        // throws if it does not.
        new File(keyStoreFile).withInputStream { keyStore.load(it, keyStorePassword.toCharArray()) }
        Certificate certificate = keyStore.getCertificate(alias)
        // Reads the key with the store password, which matches how importKeyAndCertificate
        // protects keys.
        Key privateKey = keyStore.getKey(alias, keyStorePassword.toCharArray())

        // Both files are written relative to the working directory and overwrite any existing
        // files with the same names.
        writeToPemFile(privateKey, "${alias}.key")
        writeToPemFile(certificate, "${alias}.crt")
    }

    /**
     * Возвращает список имён ключей и сертификатов находящихся в хранилище
     */
    static List<String> list(String keyStoreType, String keyStoreFile, String keyStorePassword) {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        new File(keyStoreFile).withInputStream { keyStore.load(it, keyStorePassword.toCharArray()) }
        List<String> entries = new ArrayList<String>()
        // Groovy iterates the Enumeration returned by aliases(); the order depends on the store
        // implementation.
        for (String alias in keyStore.aliases()) {
            entries.add(alias)
        }
        entries
    }

    /**
     * Экспортирует все ключи и сертификаты из хранилища ключей в формате PEM.
     * <p>
     * Для записей сертификатов создаётся файл с расширением {@code .crt}, для записей ключей — {@code .key}.
     */
    static void exportAll(String keyStoreType, String keyStoreFile, String keyStorePassword) {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType)
        new File(keyStoreFile).withInputStream { keyStore.load(it, keyStorePassword.toCharArray()) }

        for (String alias in keyStore.aliases()) {
            // True only for trusted-certificate entries; a key entry's own certificate is not
            // exported here, so a key entry produces only a .key file, unlike
            // exportKeyAndCertificate.
            if (keyStore.isCertificateEntry(alias)) {
                Certificate certificate = keyStore.getCertificate(alias)
                writeToPemFile(certificate, "${alias}.crt")
            }
            if (keyStore.isKeyEntry(alias)) {
                Key privateKey = keyStore.getKey(alias, keyStorePassword.toCharArray())
                writeToPemFile(privateKey, "${alias}.key")
            }
        }
    }

    /**
     * Записывает ключ/сертификат в текстовый файл формата PEM
     *
     * @param keyOrCertificate ключ или сертификат
     * @param pemFile файл в формате PEM
     */
    static void writeToPemFile(keyOrCertificate, String pemFile) {
        // withWriter closes the file writer after the closure returns.
        new File(pemFile).withWriter { writer ->
            def pemWriter = new JcaPEMWriter(writer)
            pemWriter.writeObject(keyOrCertificate)
            // JcaPEMWriter buffers its output and is never closed itself, so this flush pushes the
            // PEM text into the file writer before withWriter closes it.
            pemWriter.flush()
        }
    }

    /**
     * Загружает приватный ключ из файла в формате PEM.
     *
     * @param pemFile путь к файлу в формате PEM
     * @return приватный ключ
     */
    static PrivateKey loadPrivateKeyFromPemFile(String pemFile) {
        // Unless the parsed object is already a PrivateKey, a PKCS#8 PrivateKeyInfo ("PRIVATE KEY"
        // block) is converted through the BC provider, and anything else is cast to PEMKeyPair,
        // converted, and only the private half is returned; any other object type fails at that cast.
        def object = loadObjectFromPemFile(pemFile)
        def converter = new JcaPEMKeyConverter().setProvider("BC")
        (object instanceof PrivateKey) ? object : (object instanceof PrivateKeyInfo) ? converter.getPrivateKey(object) :
                converter.getKeyPair((PEMKeyPair) object).private
    }

    /**
     * Загружает сертификат из файла в формате PEM.
     *
     * @param pemFile путь к файлу в формате PEM
     * @return сертификат
     */
    static Certificate loadCertificateFromPemFile(String pemFile) {
        // Expects the first PEM object to be a certificate holder, as PEMParser returns for a
        // CERTIFICATE block; a different object, or null from an empty file, makes the conversion
        // fail.
        new JcaX509CertificateConverter().setProvider("BC").getCertificate(loadObjectFromPemFile(pemFile))
    }

    /**
     * Возвращает первый найденный в файле объект.
     *
     * @param pemFile имя файла в формате PEM
     * @return объект или {@code null}, если таковой не найден
     */
    static Object loadObjectFromPemFile(String pemFile) {
        // Reads a single object and closes the file; any further objects in the same file are
        // ignored.
        new File(pemFile).withReader { reader -> new PEMParser(reader).readObject() }
    }

    /**
     * Загружает приватный ключ из файла в формате DER (PKCS#8).
     *
     * @param keyFile путь к файлу в формате DER (PKCS#8)
     * @return приватный ключ
     */
    static PrivateKey loadPrivateKeyFromDerFile(String keyFile) {
        // Reads the whole file as an unencrypted PKCS#8 encoding, and only RSA keys are accepted
        // by the factory below.
        def keyBytes = new File(keyFile).getBytes()
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes)
        KeyFactory.getInstance("RSA").generatePrivate(keySpec)
    }

    /**
     * Загрузка сертификата из файла в формате DER.
     *
     * @param derFile путь к файлу сертификата в формате DER
     * @return сертификат
     */
    static Certificate loadCertificateFromDer(String derFile) {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509")
        // withInputStream closes the stream and returns the closure's result, which becomes the
        // method's return value.
        new File(derFile).withInputStream { stream ->
            certificateFactory.generateCertificate(stream)
        }
    }

    /**
     * Kept as an alias so that existing callers get the MD5 form.
     */
    @Deprecated
    static String getCertificateFingerprint(String pemFile) {
        return getMD5CertificateFingerprint(pemFile)
    }

    /**
     * Возвращает MD5-отпечаток сертификата x509 из файла в HEX-формате с разделителем {@code :}.
     *
     * @param pemFile путь к файлу сертификата в формате PEM
     * @return отпечаток сертификата
     */
    static String getMD5CertificateFingerprint(String pemFile) {
        def cert = loadCertificateFromPemFile(pemFile)
        // The digest covers the certificate's DER encoding, so the same certificate gives the same
        // fingerprint whether it was read from PEM or DER.
        def certMD5 = md5(cert.getEncoded())
        // MD5 gives 16 bytes, so the result is 16 two-digit pairs joined by colons, 47 characters
        // in total; the SHA1 variant gives 20 pairs, 59 characters.
        toHexString(certMD5, ":")
    }

    /**
     * Возвращает SHA1-отпечаток сертификата x509 из файла в HEX-формате с разделителем {@code :}.
     *
     * @param pemFile путь к файлу сертификата в формате PEM
     * @return отпечаток сертификата
     */
    static String getSHA1CertificateFingerprint(String pemFile) {
        def cert = loadCertificateFromPemFile(pemFile)
        def certSHA1 = sha1(cert.getEncoded())
        toHexString(certSHA1, ":")
    }

    /**
     * Возвращает хеш MD5 от указанных байтов.
     *
     * @param data массив байтов
     * @return хэш MD5
     */
    static byte[] md5(byte... data) {
        MessageDigest md = MessageDigest.getInstance("MD5")
        // A new MessageDigest is created on each call, so no digest state is shared between calls
        // or threads.
        md.digest(data)
    }

    /**
     * Возвращает хеш SHA1 от указанных байтов.
     *
     * @param data массив байтов
     * @return хэш SHA1
     */
    static byte[] sha1(byte... data) {
        MessageDigest md = MessageDigest.getInstance("SHA1")
        md.digest(data)
    }

    /**
     * Форматирует массив байтов в hex-строку в верхнем регистре.
     *
     * @param data массив байтов
     * @return форматированный массив байтов
     */
    static String toHexString(byte... data) {
        // Passes an empty separator, so [0x0A, 0xFF] becomes "0AFF".
        toHexString(data, "")
    }

    /**
     * Форматирует массив байтов в hex-строку в верхнем регистре c заданным разделителем.
     *
     * @param data массив байтов
     * @param separator разделитель значений
     * @return форматированный массив байтов
     */
    static String toHexString(byte[] data, String separator) {
        List<String> hexPairs = []
        data.each {
            // Masking with 0xFF turns the signed byte into 0..255; without it, byte -1 would print
            // as "FFFFFFFF" instead of "FF".
            def ch = Integer.toHexString(it & 0xFF).toUpperCase()
            // Pads single digits so every byte takes exactly two characters, for example 10 → "A"
            // → "0A".
            if (ch.length() == 1) ch = '0' + ch
            hexPairs.add(ch)
        }
        // For [0x0A, 0xFF] with ":" this gives "0A:FF"; an empty array gives an empty string.
        hexPairs.join(separator)
    }
}
