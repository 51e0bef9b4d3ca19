package org.example.adapters.example

/** Not annotated: the test sources list it in a registry. */
class Registered(val name: String) {
    internal var secret = "hidden"
}
