/*
 * Wraps the view model's logout as an argument-free callback for screens.
 */
package com.ixnovex.app.screens

import com.ixnovex.app.AppViewModel

/**
 * The bound reference holds on to this viewModel, so each call logs out that instance.
 */
internal fun logoutAction(viewModel: AppViewModel): () -> Unit = viewModel::logout
