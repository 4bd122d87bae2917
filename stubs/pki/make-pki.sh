#!/bin/bash
# Makes the test PKI that the stand-ins, the tests and README's commands use (run once; its
# output is kept beside it): a self-signed root "CN=CZiC Centrast SA", a signer and a
# time-stamping authority it issued, the root's CRL (crl/nccert.crl) and a second CRL that lists
# the signer as revoked (revoked/nccert.crl). Every password is "changeit".
set -e
cd "$(dirname "$0")"
rm -rf work crl revoked ./*.p12
mkdir -p work crl revoked
cat > work/ca.cnf <<'CNF'
[ca]
default_ca = root
[root]
dir = work
database = work/index.txt
serial = work/serial
crlnumber = work/crlnumber
new_certs_dir = work
certificate = work/root.pem
private_key = work/root.key
default_md = sha256
default_days = 9000
default_crl_days = 9000
policy = any
copy_extensions = none
[any]
commonName = supplied
emailAddress = optional
organizationName = optional
countryName = optional
[root_ext]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[signer_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation
authorityKeyIdentifier = keyid
[tsa_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
authorityKeyIdentifier = keyid
CNF
touch work/index.txt
echo 1000 > work/serial
echo 01 > work/crlnumber
ca() { openssl ca -batch -config work/ca.cnf "$@" 2>/dev/null; }

openssl req -x509 -newkey rsa:2048 -nodes -keyout work/root.key -out work/root.pem -days 9000 \
    -subj "/C=PL/O=Centrast/CN=CZiC Centrast SA" -config work/ca.cnf -extensions root_ext 2>/dev/null
for name in signer tsa; do
    subj="/C=PL/O=Test/CN=Test Signer/emailAddress=signer@example.com"
    [ $name = tsa ] && subj="/C=PL/O=Test/CN=Test TSA"
    openssl req -newkey rsa:2048 -nodes -keyout work/$name.key -out work/$name.csr -subj "$subj" 2>/dev/null
    ca -in work/$name.csr -out work/$name.pem -extensions ${name}_ext -notext
    openssl pkcs12 -export -name $name -inkey work/$name.key -in work/$name.pem -certfile work/root.pem \
        -out $name.p12 -passout pass:changeit
done
keytool -importcert -noprompt -alias czic -file work/root.pem -keystore windows-root.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
ca -gencrl -out work/crl.pem
openssl crl -in work/crl.pem -outform DER -out crl/nccert.crl
ca -revoke work/signer.pem
ca -gencrl -out work/revoked.pem
openssl crl -in work/revoked.pem -outform DER -out revoked/nccert.crl
rm -rf work
