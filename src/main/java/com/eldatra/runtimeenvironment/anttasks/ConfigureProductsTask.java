/*
 * Ant task that fills in product configuration templates in a workspace. execute chooses the
 * product components, reads shared properties files into one set, and splits off keys whose prefix
 * before the first underscore names one of those products. do_configureProducts then copies every
 * *.sample file under each product's runtime folder to the same name without the suffix, replacing
 * tokens between the begin and end markers with the generic values plus that product's own.
 * readConfigProperties must run before do_configureProducts, because it fills both property
 * fields.
 */
package com.eldatra.runtimeenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.ComponentTypeEnum;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;
import org.apache.tools.ant.util.GlobPatternMapper;

/**
 * Uses the configuration properties files and *.sample files to 
 * add environment-specific properties to product-specific configuration files.
 */
public class ConfigureProductsTask extends Task
{
   private String                m_workspaceHome;
   private List<String>          m_componentNames;
   /**
    * The default empty list means no properties files are read unless setConfigurationFiles is
    * called.
    */
   private List<String>          m_configurationFileNames = new ArrayList<String>();
   private String                m_beginToken          = "@";
   private String                m_endToken            = "@";
   private boolean               m_verbose             = false;

   /**
    * Filled by readConfigProperties; keys whose prefix matches a product are removed from here and
    * kept in m_productProperties instead.
    */
   private Properties            m_genericProperties;
   /**
    * Keyed by upper-case product name, in the order products are first met while iterating the
    * generic keys; the values hold keys with the product prefix stripped.
    */
   private Map<String,Properties> m_productProperties;

   public void setWorkspaceHome(String workspaceHome)
   {
      m_workspaceHome = workspaceHome;
   }

   /**
    * Names are separated by semicolons; entries are not trimmed, and the resulting list has a
    * fixed size.
    */
   public void setComponents(String componentNames)
   {
      String[] componentNameArray = componentNames.split(";");
      m_componentNames = Arrays.asList(componentNameArray);
   }

   public void setConfigurationFiles(String configurationFileNames)
   {
      String[] configurationFileNameArray = configurationFileNames.split(";");
      m_configurationFileNames = Arrays.asList(configurationFileNameArray);
   }

   public void setBeginToken(String beginToken)
   {
      m_beginToken = beginToken;
   }

   public void setEndToken(String endToken)
   {
      m_endToken = endToken;
   }

   public void setVerbose(boolean verbose)
   {
      m_verbose = verbose;
   }

   @Override
   public void execute() throws BuildException
   {
      Project project = getProject();
      Workspace workspace = Workspace.getWorkspace(m_workspaceHome);
      
      List<Component> productComponents;
      // An explicit component list is filtered down to product-type components, and names of other
      // types are dropped silently. Without a list, every product component of the workspace is
      // used.
      if ( (m_componentNames != null) && !m_componentNames.isEmpty())
      {
         productComponents = new ArrayList<Component>();
         for (String componentName : m_componentNames)
         {
            Component component = workspace.getComponent(componentName);
            if (component.getComponentType() == ComponentTypeEnum.product)
            {
               productComponents.add(component);
            }
         }
      }
      else
      {
         productComponents = workspace.getProductComponents();
      }

      List<VersionedComponent> versionedProducts = new ArrayList<VersionedComponent>();
      for (Component productComponent : productComponents)
      {
         // A product with no single existing version yields null and is left out of both reading
         // and configuring.
         VersionedComponent versionedComponent = productComponent.getOnlySingleExistingVersionedComponent();
         if (versionedComponent != null)
         {
            versionedProducts.add(versionedComponent);
         }
      }

      readConfigProperties(workspace, versionedProducts);
      do_configureProducts(project, workspace, versionedProducts);
      return;
   }

   private void do_configureProducts(Project project, Workspace workspace, List<VersionedComponent> versionedProducts)
   {
      FilterSet genericPropertiesFilterSet = new FilterSet();
      // Generic filters are built once and shared by the copy task of every product.
      Enumeration<String> genericPropertyNames = (Enumeration<String>)m_genericProperties.propertyNames();
      while (genericPropertyNames.hasMoreElements())
      {
         String propName = genericPropertyNames.nextElement();
         genericPropertiesFilterSet.addFilter(propName, m_genericProperties.getProperty(propName));
      }

      // For example, a.conf.sample maps to a.conf, so the configured file is written next to its
      // template.
      GlobPatternMapper fileNameMapper = new GlobPatternMapper();
      fileNameMapper.setFrom("*.sample");
      fileNameMapper.setTo("*");

      for (VersionedComponent versionedProduct : versionedProducts)
      {
         File productFolder = workspace.getRuntimeProductsFile(versionedProduct.getComponentName(), "");
         // Products whose runtime folder does not exist are skipped without a log entry.
         if (productFolder.exists())
         {
            log("Configuring " + versionedProduct);

            Copy copyTask = (Copy)project.createTask("copy");

            FileSet fileSet = new FileSet();
            fileSet.setDir(productFolder);
            fileSet.setIncludes("**/*.sample");
            // Default excludes are turned off so that templates matching Ant's default exclusion
            // patterns are still copied.
            fileSet.setDefaultexcludes(false);

            FilterSet filterSet = copyTask.createFilterSet();
            filterSet.setBeginToken(m_beginToken);
            filterSet.setEndToken(m_endToken);
            filterSet.addConfiguredFilterSet(genericPropertiesFilterSet);

            // The map is keyed by the upper-cased component name, the same form
            // getVersionedProductNames produces, so this lookup ignores case.
            Properties productProperties = m_productProperties.get(versionedProduct.getComponentName().toUpperCase());
            if (productProperties != null)
            {
               Enumeration<String> productPropertyNames = (Enumeration<String>)productProperties.propertyNames();
               while (productPropertyNames.hasMoreElements())
               {
                  String propName = productPropertyNames.nextElement();
                  filterSet.addFilter(propName, productProperties.getProperty(propName));
               }
            }

            // Overwrite makes the output regenerate on every run, even when the existing file is
            // newer than its template.
            copyTask.setOverwrite(true);
            copyTask.setTodir(productFolder);
            copyTask.addFileset(fileSet);
            copyTask.add(fileNameMapper);
            copyTask.setVerbose(m_verbose);

            copyTask.execute();
                        
            log("");
         }
      }

      return;
   }

   private void readConfigProperties(Workspace workspace, List<VersionedComponent> versionedProducts)
   {
      m_genericProperties = new Properties();

      if (m_verbose)
      {
         log("-------------------------------------------------------------");
         log("Configuration Properties Files");
         log("-------------------------------------------------------------");
      }
      for (String configurationFileName : m_configurationFileNames)
      {
         // File names resolve against the workspace runtime shared config folder. A missing file
         // is skipped, while a file that fails to load stops the build with a BuildException.
         File file = new File(workspace.getRuntimeSharedConfigFolder(), configurationFileName);
         if (!file.exists())
         {
            if (m_verbose) log("NOT FOUND: " + String.valueOf(file));
            continue;
         }

         if (m_verbose) log(String.valueOf(file));
         try (FileInputStream in = new FileInputStream(file))
         {
            // Files load in list order into one Properties object, so a key in a later file
            // overwrites the same key from an earlier one. Each stream is closed after loading.
            m_genericProperties.load(in);
         }
         catch(Exception e)
         {
            throw new BuildException("Error loading configuration file: " + file, e);
         }
      }

      if (m_verbose) log("");

      HashSet<String> versionedProductNames = getVersionedProductNames(versionedProducts);
      Collection<String> keysForRemoval = new HashSet<String>();
      
      m_productProperties = new LinkedHashMap<String,Properties>();
      // Matching keys are only collected here and removed after the loop, so the key set is not
      // modified while it is being iterated.
      Iterator iter = m_genericProperties.keySet().iterator();
      while (iter.hasNext())
      {
         String key = (String)iter.next();
         String productId = getProductId(key, versionedProductNames);
         if (productId != null)
         {
            Properties productProperties = m_productProperties.get(productId);
            if (productProperties == null)
            {
               productProperties = new Properties();
               m_productProperties.put(productId, productProperties);
            }
            
            Object propertyValue = m_genericProperties.get(key);
            keysForRemoval.add(key);
            
            // Only the text up to the first underscore is dropped. With product BILLING,
            // billing_db.url becomes db.url and billing_db_url becomes db_url in BILLING's
            // properties.
            key = key.substring(key.indexOf('_')+1);
            productProperties.put(key, propertyValue);
         }
      }
      
      //remove all ProductName_* properties from the generic properties
      for (String key : keysForRemoval)
      {
         m_genericProperties.remove(key);
      }
      
      if (m_verbose)
      {
         logProperties(m_genericProperties, "Generic Configuration Properties:");
         
         iter = m_productProperties.keySet().iterator();
         while (iter.hasNext())
         {
            Object productname = iter.next();
            Properties productProperties = m_productProperties.get(productname);
            logProperties(productProperties, productname + "-specific Configuration Properties:");
         }
      }

      return;
   }
   
   private void logProperties(Properties properties, String comment)
   {
      log("-------------------------------------------------------------");
      log(comment);
      log("-------------------------------------------------------------");

      // Copying into a TreeMap logs the entries sorted by key rather than in hash order.
      Map<Object, Object> treeMap = new TreeMap<Object, Object>(properties);
      for (Map.Entry<Object, Object> entry : treeMap.entrySet())
      {
         log(entry.getKey() + "=" + entry.getValue());
      }
      log("");   
   }

   /**
    * Returns the upper-cased text before the first underscore when it names a known product,
    * otherwise null. A key with no underscore, or one starting with an underscore, stays generic;
    * for example, Shop_port gives SHOP when SHOP is known.
    */
   private String getProductId(String propertyName, HashSet<String> versionedProductIds)
   {
      int indexUnderscore = propertyName.indexOf('_');
      if (indexUnderscore > 0)
      {
         String productId = propertyName.substring(0, indexUnderscore).toUpperCase();
         if (versionedProductIds.contains(productId))
         {
            return productId;
         }
      }

      return null;
   }

   /**
    * Names are upper-cased so that matching against property prefixes in getProductId ignores
    * case.
    */
   private HashSet<String> getVersionedProductNames(List<VersionedComponent> versionedProducts)
   {
      HashSet<String> retval = new HashSet<String>();
      for (VersionedComponent product : versionedProducts)
      {
         retval.add(product.getComponentName().toUpperCase());
      }
      return retval;
   }

   /**
    * Runs the task directly with a fixed workspace home. No components or configuration files are
    * set, so every workspace product is processed and no properties are loaded.
    */
   public static void main(String[] arg)
   {
      ConfigureProductsTask task = new ConfigureProductsTask();
      task.setWorkspaceHome("C:/fetchsoftware");

      task.execute();
   }

}
