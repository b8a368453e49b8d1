package app.audio.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Gives its implementer a logger named after its class. */
interface LoggerAware {
    val logger: Logger
        get() = LoggerFactory.getLogger(javaClass)
}
