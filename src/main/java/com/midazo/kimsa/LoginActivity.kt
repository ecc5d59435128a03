package com.midazo.kimsa

import androidx.appcompat.app.AppCompatActivity

// this screen belongs to the rest of the app, which is not in this repository
class LoginActivity : AppCompatActivity()
