/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.lanteza.wms.application;

public interface IApplicationInstance
{
}
