package com.eldatra.bootstrap.components;

/**
 * The component types; each is the name of a folder under the workspace's components folder.
 */
public enum ComponentTypeEnum
{
   /**
    * Constant names are used as folder names; renaming one changes the path.
    */
   product,
   library
}
