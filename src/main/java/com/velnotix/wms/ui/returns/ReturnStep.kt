/*
 * Stages of the returns flow, declared as identify, detail, completed.
 */
package com.velnotix.wms.ui.returns

enum class ReturnStep { IDENTIFY, DETAIL, COMPLETED }
