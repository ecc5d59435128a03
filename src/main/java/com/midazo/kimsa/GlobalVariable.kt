/*
 * Holds values shared by the app's requests; backendUrl is read once per instance, so a property
 * set later reaches only instances built after it.
 */
package com.midazo.kimsa

class GlobalVariable {
    /**
     * BackendTest expects gweb_id and fromWhere as the first and fifth fields of the decrypted
     * keys string.
     */
    val gweb_id = "1"
    val fromWhere = "android"
    // the backend's address: the system property backend.url, when it is set
    val backendUrl: String = System.getProperty("backend.url", "https://backend.example/")
    // the backend's RSA 2048 public key, base64 of its X.509 form
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqq1yqgXTqyrt8aQF99QDeTMCH+2JXzu9ss89Qnh3Wy6pwT9kvxegVziZZIVpjCDqkdSoVhU0BywnsGfUaFgP0m2JvcpAy/SFsBfmbs0O5FHqqLgC6DxFaALS5iC9HYObv80F5FjhfTL1LAdWaFOQxB9db/MTk6MPN8TK2T6xFIKoMwEHUnW767ibPdGhilP2DaycWZUlxCDpQZI4foqy3CPVrX0M42OORacsaBelL5+tJ0i/PUCH1XZhsTRMFNx7C499HUmShPutccy57oFBoTuhqRAilTPauL2MFuKaRDs4vO2C1Vuhi3+RQkM9Fr/BKchU1gDAfZi47jhD0t8DrQIDAQAB"
}
