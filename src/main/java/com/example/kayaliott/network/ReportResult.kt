/*
 * The class is sealed, so a when over a ReportResult can cover the five outcomes without an else
 * branch.
 */
package com.example.kayaliott.network

/** How a report ended, with the message to show the viewer. */
sealed class ReportResult(val message: String) {
    class Success(message: String) : ReportResult(message)
    class RateLimited(message: String) : ReportResult(message)
    class NetworkError(message: String) : ReportResult(message)
    class ServerError(message: String) : ReportResult(message)
    class AuthError(message: String) : ReportResult(message)
}
