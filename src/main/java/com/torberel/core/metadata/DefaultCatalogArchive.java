/*
 * Final CatalogArchive that adds nothing beyond the base constructor's loading.
 */
package com.torberel.core.metadata;

public final class DefaultCatalogArchive extends CatalogArchive
{
public DefaultCatalogArchive() { super(); }
} // class DefaultCatalogArchive
