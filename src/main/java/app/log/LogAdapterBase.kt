/*
 * Open subclass of AutomationBase that declares no members of its own.
 */
package app.log

import app.automation.AutomationBase

open class LogAdapterBase : AutomationBase()
