/*
 * Holds one name, which RegisterActivity.contains compares against.
 */
package com.midazo.kimsa.adapter

class UserModel(var name: String)
