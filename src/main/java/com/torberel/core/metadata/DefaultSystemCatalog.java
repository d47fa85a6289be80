/*
 * Final SystemCatalog whose constructor runs the base catalog loading and then the empty onInit
 * hook.
 */
package com.torberel.core.metadata;

public final class DefaultSystemCatalog extends SystemCatalog

   {
   public DefaultSystemCatalog(CatalogArchive arc)
   {
   super(arc);
   onInit();
   } // DefaultSystemCatalog::DefaultSystemCatalog()

   //---------------------------------------------------------------------------------------------------
   
   private final void onInit()
         {
         } // DefaultSystemCatalog::onInit()
   } // class DefaultSystemCatalog
