#!/bin/sh
# Stand-in for the device maker's certificate authority: issues a device certificate for a serial.
# Usage: issue.sh SERIAL OUTDIR. Writes OUTDIR/device_key.pem and device_cert.pem, prints the certificate as one line of Base64 DER.
set -e
d=$(dirname "$0"); mkdir -p "$2"
openssl req -new -newkey rsa:2048 -nodes -keyout "$2/device_key.pem" -subj "/O=Placeholder Device/CN=$1" 2>/dev/null |
  openssl x509 -req -CA "$d/../../src/main/res/raw/intermediate_cert.pem" -CAkey "$d/intermediate_key.pem" -days 3650 -out "$2/device_cert.pem" 2>/dev/null
openssl x509 -in "$2/device_cert.pem" -outform DER | base64 -w0; echo
