/*
 * Base for readers that work against a CatalogArchive: it keeps that context and a parent
 * MetadataReader, and reaches the zip archive through the context.
 */
package com.torberel.core.metadata;

public class ContextualMetadataReader {

	int pendingCount = 0, skippedCount = 0, resultCount = 0;
	
	protected MetadataReader parentReader = null;
	protected CatalogArchive context = null;
	protected ZipArchive getArchive() { return getContext().getArchive(); }
	
	public ContextualMetadataReader(CatalogArchive context) { this.context = context; }
	
	protected MetadataReader getParentReader() { return parentReader; }
	protected CatalogArchive getContext() { return context; }

}
