/*
 * Declares a class with no members, constructor parameters or behaviour.
 */
package com.torveren.epowerfun.model

class `ModelParamsNormal$$ExternalSyntheticBackport0`
