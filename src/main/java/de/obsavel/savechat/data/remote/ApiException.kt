/*
 * Carries an HTTP status code with a message, which also becomes the exception message.
 */
package de.obsavel.savechat.data.remote

class ApiException(val status: Int, val serverMessage: String) : Exception(serverMessage)
