/*
 * Mutable holder for one nullable token string, null until assigned.
 */
package me.solmedex.rafaelekol.cevsen.entities

class JwtToken {
    var token: String? = null
}
