/*
 * Holds one check's display label and whether it detected a risk.
 */
package com.example.myapplication

data class CheckItem(
    val name: String,
    val detected: Boolean
)
