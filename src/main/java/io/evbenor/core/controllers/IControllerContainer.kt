/*
 * Gives parts such as the logger access to the shared clock provider.
 */
package io.evbenor.core.controllers

interface IControllerContainer {
    val platformUtilsProvider: PlatformUtilsProvider
}
