/*
 * Three connectivity states, with Undefined kept apart from Online and Offline.
 */
package com.elvavia.hybridwebapp.activity

enum class OnlineState { Undefined, Online, Offline }
