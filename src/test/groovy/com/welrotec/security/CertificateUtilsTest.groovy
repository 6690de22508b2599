package com.welrotec.security

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

/**
 * Тесты CertificateUtils: каждый вызывает методы так же, как вызывающий код, на файлах, созданных самим тестом.
 * Файлы экспорта пишутся в рабочий каталог, которым Surefire назначает target/.
 */
class CertificateUtilsTest {
    static final String PASSWORD = "changeit"
    static final KeyPair KEYS = newKeyPair()
    static final X509Certificate CERTIFICATE = newCertificate(KEYS, "CN=test")

    @TempDir
    File dir

    static KeyPair newKeyPair() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        generator.generateKeyPair()
    }

    static X509Certificate newCertificate(KeyPair keys, String subject) {
        X500Name name = new X500Name(subject)
        def builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L),
                name, keys.getPublic())
        new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256WITHRSA").build(keys.getPrivate())))
    }

    String file(String name) {
        new File(dir, name).path
    }

    String pem(String name, object) {
        String path = file(name)
        CertificateUtils.writeToPemFile(object, path)
        path
    }

    KeyStore load(String type, String path) {
        KeyStore keyStore = KeyStore.getInstance(type)
        new File(path).withInputStream { keyStore.load(it, PASSWORD.toCharArray()) }
        keyStore
    }

    /** Хранилище PKCS12 с записью сертификата "ca" и записью ключа "server". */
    String storeWithCertificateAndKey() {
        String path = file("store.p12")
        KeyStore keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, PASSWORD.toCharArray())
        keyStore.setCertificateEntry("ca", newCertificate(newKeyPair(), "CN=ca"))
        keyStore.setKeyEntry("server", KEYS.getPrivate(), PASSWORD.toCharArray(), [CERTIFICATE] as X509Certificate[])
        new File(path).withOutputStream { keyStore.store(it, PASSWORD.toCharArray()) }
        path
    }

    static void deleteInWorkingDirectory(String... names) {
        names.each { new File(it).delete() }
    }

    @Test
    void importTrustedCertificatesCreatesStoreThenKeepsItsEntries() {
        String store = file("trust.p12")
        File derFile = new File(dir, "first.der")
        derFile.bytes = CERTIFICATE.getEncoded()
        def second = newCertificate(newKeyPair(), "CN=second")

        CertificateUtils.importTrustedCertificates("PKCS12", store, PASSWORD, [derFile])
        CertificateUtils.importTrustedCertificates("PKCS12", store, PASSWORD, [new File(pem("second.pem", second))])

        KeyStore keyStore = load("PKCS12", store)
        assertEquals(["first.der", "second.pem"], keyStore.aliases().toList().sort())
        assertTrue(keyStore.isCertificateEntry("first.der"))
        assertEquals(CERTIFICATE, keyStore.getCertificate("first.der"))
        assertEquals(second, keyStore.getCertificate("second.pem"))
    }

    @Test
    void importKeyAndCertificateStoresKeyEntryProtectedByStorePassword() {
        String key = pem("key.pem", KEYS.getPrivate())
        assertEquals("-----BEGIN RSA PRIVATE KEY-----", new File(key).readLines()[0])
        String store = file("keys.jks")

        CertificateUtils.importKeyAndCertificate("JKS", store, PASSWORD, key, pem("cert.pem", CERTIFICATE), "server")

        KeyStore keyStore = load("JKS", store)
        assertTrue(keyStore.isKeyEntry("server"))
        assertArrayEquals(KEYS.getPrivate().getEncoded(), keyStore.getKey("server", PASSWORD.toCharArray()).getEncoded())
        assertEquals([CERTIFICATE], keyStore.getCertificateChain("server").toList())

        // Ключ PKCS#8 без шифрования ("PRIVATE KEY"), как его пишет OpenSSL 3.
        String pkcs8 = pem("pkcs8.pem", new JcaPKCS8Generator(KEYS.getPrivate(), null))
        assertEquals("-----BEGIN PRIVATE KEY-----", new File(pkcs8).readLines()[0])
        CertificateUtils.importKeyAndCertificate("JKS", store, PASSWORD, pkcs8, pem("cert.pem", CERTIFICATE), "pkcs8")
        assertEquals(KEYS.getPrivate(), load("JKS", store).getKey("pkcs8", PASSWORD.toCharArray()))
    }

    @Test
    void importRsaPublicKeyShortFormUsesFixedSubjectSerialAndValidity() {
        String store = file("public.p12")
        int year = Calendar.getInstance().get(Calendar.YEAR)

        CertificateUtils.importRsaPublicKey("PKCS12", store, PASSWORD, pem("public.pem", KEYS.getPublic()), "rsa")

        X509Certificate certificate = (X509Certificate) load("PKCS12", store).getCertificate("rsa")
        assertEquals(KEYS.getPublic(), certificate.getPublicKey())
        assertEquals(new X500Name("C=ANY, ST=ANY, O=any.com, CN=notreal@example.com"),
                new X509CertificateHolder(certificate.getEncoded()).getSubject())
        assertEquals(900G, certificate.getSerialNumber())
        assertEquals(0L, certificate.getNotBefore().getTime())
        Calendar notAfter = Calendar.getInstance()
        notAfter.setTime(certificate.getNotAfter())
        assertEquals(year + 42, notAfter.get(Calendar.YEAR))
    }

    @Test
    void importRsaPublicKeyFullFormUsesGivenSubjectSerialAndDates() {
        String store = file("public.p12")
        Date notBefore = new Date(1000000000000L)
        Date notAfter = new Date(2000000000000L)

        CertificateUtils.importRsaPublicKey("PKCS12", store, PASSWORD, pem("public.pem", KEYS.getPublic()), "rsa",
                "CN=given, O=welrotec", 12345G, notBefore, notAfter)

        X509Certificate certificate = (X509Certificate) load("PKCS12", store).getCertificate("rsa")
        assertEquals(KEYS.getPublic(), certificate.getPublicKey())
        assertEquals(new X500Name("CN=given, O=welrotec"), new X509CertificateHolder(certificate.getEncoded()).getSubject())
        assertEquals(12345G, certificate.getSerialNumber())
        assertEquals(notBefore, certificate.getNotBefore())
        assertEquals(notAfter, certificate.getNotAfter())
    }

    @Test
    void exportKeyAndCertificateWritesPemFilesThatImportAgain() {
        deleteInWorkingDirectory("server.key", "server.crt")

        CertificateUtils.exportKeyAndCertificate("PKCS12", storeWithCertificateAndKey(), PASSWORD, "server")

        assertEquals(KEYS.getPrivate(), CertificateUtils.loadPrivateKeyFromPemFile("server.key"))
        assertEquals(CERTIFICATE, CertificateUtils.loadCertificateFromPemFile("server.crt"))
        String store = file("again.jks")
        CertificateUtils.importKeyAndCertificate("JKS", store, PASSWORD, "server.key", "server.crt", "again")
        assertEquals(KEYS.getPrivate(), load("JKS", store).getKey("again", PASSWORD.toCharArray()))
    }

    @Test
    void listReturnsEveryAlias() {
        assertEquals(["ca", "server"], CertificateUtils.list("PKCS12", storeWithCertificateAndKey(), PASSWORD).sort())
    }

    @Test
    void exportAllWritesCrtForCertificateEntriesAndKeyForKeyEntries() {
        deleteInWorkingDirectory("ca.crt", "ca.key", "server.crt", "server.key")

        CertificateUtils.exportAll("PKCS12", storeWithCertificateAndKey(), PASSWORD)

        assertEquals(new X500Name("CN=ca"), ((X509CertificateHolder) CertificateUtils.loadObjectFromPemFile("ca.crt")).getSubject())
        assertEquals(KEYS.getPrivate(), CertificateUtils.loadPrivateKeyFromPemFile("server.key"))
        assertFalse(new File("ca.key").exists())
        assertFalse(new File("server.crt").exists())
    }

    @Test
    void writeToPemFileWritesCertificatesAndKeysAsPem() {
        assertEquals("-----BEGIN CERTIFICATE-----", new File(pem("cert.pem", CERTIFICATE)).readLines()[0])
        assertEquals("-----BEGIN PUBLIC KEY-----", new File(pem("public.pem", KEYS.getPublic())).readLines()[0])
        assertEquals("-----END RSA PRIVATE KEY-----", new File(pem("key.pem", KEYS.getPrivate())).readLines()[-1])
    }

    @Test
    void loadObjectFromPemFileReturnsFirstObjectOrNull() {
        File both = new File(dir, "both.pem")
        both.text = new File(pem("cert.pem", CERTIFICATE)).text + new File(pem("key.pem", KEYS.getPrivate())).text
        new File(dir, "empty.pem").text = ""

        assertEquals(new X509CertificateHolder(CERTIFICATE.getEncoded()), CertificateUtils.loadObjectFromPemFile(both.path))
        assertNull(CertificateUtils.loadObjectFromPemFile(file("empty.pem")))
    }

    @Test
    void loadCertificateAndPrivateKeyFromPemFile() {
        assertEquals(CERTIFICATE, CertificateUtils.loadCertificateFromPemFile(pem("cert.pem", CERTIFICATE)))
        assertEquals(KEYS.getPrivate(), CertificateUtils.loadPrivateKeyFromPemFile(pem("key.pem", KEYS.getPrivate())))
    }

    @Test
    void loadPrivateKeyAndCertificateFromDer() {
        new File(dir, "key.der").bytes = KEYS.getPrivate().getEncoded()
        new File(dir, "cert.der").bytes = CERTIFICATE.getEncoded()

        assertEquals(KEYS.getPrivate(), CertificateUtils.loadPrivateKeyFromDerFile(file("key.der")))
        assertEquals(CERTIFICATE, CertificateUtils.loadCertificateFromDer(file("cert.der")))
    }

    @Test
    void fingerprintsAreColonSeparatedUpperCaseHexOfDerDigest() {
        String certificate = pem("cert.pem", CERTIFICATE)
        def expected = { String algorithm ->
            MessageDigest.getInstance(algorithm).digest(CERTIFICATE.getEncoded()).collect { String.format("%02X", it) }.join(":")
        }

        assertEquals(expected("MD5"), CertificateUtils.getMD5CertificateFingerprint(certificate))
        assertEquals(expected("SHA-1"), CertificateUtils.getSHA1CertificateFingerprint(certificate))
        assertEquals(expected("MD5"), CertificateUtils.getCertificateFingerprint(certificate))
    }

    @Test
    void digestsAndHexStrings() {
        byte[] abc = "abc".bytes
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CertificateUtils.toHexString(CertificateUtils.md5(abc)))
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CertificateUtils.toHexString(CertificateUtils.sha1(abc)))
        assertEquals("0A:FF:00", CertificateUtils.toHexString([0x0A, 0xFF, 0x00] as byte[], ":"))
        assertEquals("", CertificateUtils.toHexString(new byte[0], ":"))
    }

    @Test
    void bouncyCastleIsRegisteredOnceWhenClassLoads() {
        CertificateUtils.md5(new byte[0])
        def providers = Security.getProviders().toList()
        assertNotNull(Security.getProvider("BC"))

        CertificateUtils.registerBouncyCastleProvider()

        assertEquals(providers, Security.getProviders().toList())
    }

    @Test
    void wrongPasswordFailsAndLeavesStoreFileAsItWas() {
        String store = storeWithCertificateAndKey()
        byte[] before = new File(store).bytes
        String certificate = pem("cert.pem", CERTIFICATE)

        assertThrows(IOException) {
            CertificateUtils.importTrustedCertificates("PKCS12", store, "wrong", [new File(certificate)])
        }
        assertThrows(IOException) {
            CertificateUtils.importKeyAndCertificate("PKCS12", store, "wrong", pem("key.pem", KEYS.getPrivate()), certificate, "x")
        }
        assertThrows(IOException) {
            CertificateUtils.importRsaPublicKey("PKCS12", store, "wrong", pem("public.pem", KEYS.getPublic()), "x")
        }
        assertThrows(IOException) { CertificateUtils.list("PKCS12", store, "wrong") }
        assertArrayEquals(before, new File(store).bytes)
    }

    @Test
    void importKeyAndCertificateWithUnreadableKeyFailsBeforeWritingStore() {
        String certificate = pem("cert.pem", CERTIFICATE)
        String store = file("keys.p12")

        // Первый объект файла — сертификат, а не ключ; пустой файл не даёт никакого объекта.
        new File(dir, "empty.pem").text = ""
        [certificate, file("empty.pem")].each { key ->
            assertThrows(Exception) {
                CertificateUtils.importKeyAndCertificate("PKCS12", store, PASSWORD, key, certificate, "server")
            }
        }
        assertFalse(new File(store).exists())
    }

    @Test
    void exportsAndListNeedExistingStoreFile() {
        String missing = file("missing.p12")

        assertThrows(FileNotFoundException) { CertificateUtils.exportKeyAndCertificate("PKCS12", missing, PASSWORD, "a") }
        assertThrows(FileNotFoundException) { CertificateUtils.exportAll("PKCS12", missing, PASSWORD) }
        assertThrows(FileNotFoundException) { CertificateUtils.list("PKCS12", missing, PASSWORD) }
        assertFalse(new File(missing).exists())
    }
}
