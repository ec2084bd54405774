"""Decryption of connection values encrypted by the studio (PythonOperatorConnectionEncryptor)."""
import base64

from cryptography.hazmat.primitives.ciphers.aead import AESGCM

IV_LENGTH = 12


def decrypt(value, secret):
    """``value``: standard Base64 of IV(12) + AES-256-GCM ciphertext + tag(16); key = URL-safe Base64 ``secret``."""
    raw = base64.b64decode(value)
    key = base64.urlsafe_b64decode(secret)
    return AESGCM(key).decrypt(raw[:IV_LENGTH], raw[IV_LENGTH:], None).decode("utf-8")

