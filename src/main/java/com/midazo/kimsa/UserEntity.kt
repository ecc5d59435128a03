/*
 * Field names must match the reply's JSON keys, since Gson maps them by name.
 */
package com.midazo.kimsa

// the login reply, as Gson reads it
class UserEntity {
    class MineUserInfo(val code: String, val msg: String, val data: Data)

    class Data(
        val user_id: String, val useracc: String, val password: String,
        val session_id: String, val currency_name: String
    )
}
