package dev.quabebex.housewarming.data

/** Something the user can be told about, carried out of a network call. */
class ApiException(message: String, val status: Int) : Exception(message)
