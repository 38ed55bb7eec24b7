package com.ixnovex.app.screens

enum class AddKind { Event, Todo }
