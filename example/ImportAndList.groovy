/*
 * Example caller: imports a PEM certificate into a new PKCS12 store, lists the store's aliases and
 * prints the certificate's SHA1 fingerprint.
 *
 * mvn -q exec:java -Dexec.args="example/ImportAndList.groovy <certificate.pem> <store.p12> <password>"
 */
import com.welrotec.security.CertificateUtils

def (certificateFile, keyStoreFile, password) = args
CertificateUtils.importTrustedCertificates("PKCS12", keyStoreFile, password, [new File(certificateFile)])
println CertificateUtils.list("PKCS12", keyStoreFile, password)
println CertificateUtils.getSHA1CertificateFingerprint(certificateFile)
