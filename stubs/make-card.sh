#!/usr/bin/env bash
# Makes a test XCA card for the card stand-in (stubs/tw/com/chttl/Token.java): a PKCS12 keystore
# whose password is the PIN (6 characters at least), holding a "sign" and an "encrypt" key pair
# with their certificates (readable without the PIN, as on a card), and the card's serial in
# FILE.serial beside it.
# Usage: make-card.sh FILE PIN SCHOOL DISTRICT CITY   e.g. card.p12 123456 甲乙國民小學 中正區 臺北市
set -euo pipefail
export LC_ALL=C.UTF-8
[ $# -eq 5 ] || { sed -n 6p "$0"; exit 2; }
rm -f "$1" "$1.serial"
for key in sign:digitalSignature,nonRepudiation encrypt:keyEncipherment,dataEncipherment; do
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -genkeypair -storetype PKCS12 \
    -keystore "$1" -storepass "$2" -alias "${key%%:*}" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$3,OU=$4,O=$5,C=TW" -ext "KU=${key#*:}"
done
od -An -N8 -tx1 /dev/urandom | tr -d ' \n' | tr a-f A-F > "$1.serial"
