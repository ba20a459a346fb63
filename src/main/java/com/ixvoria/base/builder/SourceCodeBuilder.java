/*
 * Generates Java source skeletons from JPA entity classes found on the classpath by rendering
 * FreeMarker templates. generate scans for @Entity classes and derives package and class names
 * from each fully qualified name. It then fills one model map per entity, which the repository,
 * service, controller, bean, client and test templates read in that order, later ones relying on
 * keys put there earlier. process writes each file under ./target/generated-codes, and
 * propertyToField gives the hyphenated lower-case name used for the plural key.
 */
package com.ixvoria.base.builder;

import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.utils.StringUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;

import org.apache.commons.lang.CharUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class SourceCodeBuilder {

	/**
	 * Same as the three-argument form with genBase false, so only the project's own package is
	 * scanned.
	 */
	public static void generate(String projectName, String service) throws Exception {
		generate(projectName, service, false);
	}

    /**
     * With genBase true the scan covers all of com.ixvoria; otherwise it covers only
     * com.ixvoria.<projectName>.
     */
    public static void generate(String projectName, String service, boolean genBase) throws Exception {
        // Templates are read as UTF-8 from the classpath folder /ftl/, where each getTemplate call
        // below expects a file such as Bean.ftl.
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setClassForTemplateLoading(SourceCodeBuilder.class, "/ftl/");
        cfg.setDefaultEncoding("UTF-8");

        Set<String> entityNames = new HashSet<String>();
        // false turns off the default component filters, so only classes annotated with
        // javax.persistence.Entity become candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
		Set<BeanDefinition> beanDefinitions = scanner.findCandidateComponents("com.ixvoria" + (genBase ? "": ("." + projectName)));
        for (BeanDefinition beanDefinition : beanDefinitions) {
            debug(" - " + beanDefinition.getBeanClassName());
            entityNames.add(beanDefinition.getBeanClassName());
        }

        // Relative to the working directory, so output lands under target/generated-codes of
        // wherever the program is started.
        String rootPath = "." + File.separator + "target" + File.separator + "generated-codes" + File.separator;
        new File(rootPath).mkdirs();

        for (String entityName : entityNames) {

            // A fresh model per entity; within one entity it only grows, so each template also
            // sees keys set for earlier templates.
            Map<String, Object> root = new HashMap<String, Object>();

            // The entity must sit in a package containing .entity: com.ixvoria.shop.entity.Order
            // gives root package com.ixvoria.shop and class Order; otherwise lastIndexOf returns
            // -1 and substring throws.
            String rootPackage = entityName.substring(0, entityName.lastIndexOf(".entity"));
            String rootPackagePath = rootPackage.replace(".", File.separator);
            String className = entityName.substring(entityName.lastIndexOf(".") + 1);
            String classFullName = entityName;
            Class entityClass = Class.forName(classFullName);
            MetaData classEntityComment = (MetaData) entityClass.getAnnotation(MetaData.class);
            if (classEntityComment != null) {
                root.put("entity_desc", classEntityComment.value());
            } else {
                root.put("entity_desc", className);
            }

            root.put("service", service);
            root.put("projectName", projectName);
            root.put("projectNameCap", StringUtils.capitalize(projectName));
            root.put("root_package", rootPackage);
            // Both auth codes take the first three characters upper-cased, so service and class
            // names need at least three characters; service shop gives SHO.
            root.put("auth_service", service.substring(0, 3).toUpperCase());
            root.put("auth_entity", className.substring(0, 3).toUpperCase());
            root.put("entity_class_name", className);
            root.put("entity_class_full_name", classFullName);
            // A hyphenated name ending in y swaps it for ies, any other gets s, so order-category
            // becomes order-categories and login-log becomes login-logs.
            String entityNameUncap = propertyToField(className);
            if (entityNameUncap.endsWith("y")) {
                entityNameUncap = entityNameUncap.substring(0, entityNameUncap.length() - 1) + "ies";
            } else {
                entityNameUncap = entityNameUncap + "s";
            }
            root.put("entity_class_name_uncapitalize", entityNameUncap);

            String[] targets = {"repository", "service", "controller"};

            // For Order in com.ixvoria.shop the service pass yields package
            // com.ixvoria.shop.service, class OrderService and template Service.ftl;
            // target-prefixed keys keep the three passes from overwriting each other.
            for (String target : targets) {
                String targetPackagePath = rootPackagePath + File.separator + target;
                String targetPackage = targetPackagePath.replace(File.separator, ".");
                String targetClassName = className + StringUtils.capitalize(target);
                String targetClassFullName = (targetPackagePath + File.separator + targetClassName).replace(File.separator, ".");
                root.put(target + "_package", targetPackage);
                root.put(target + "_package_path", targetPackagePath);
                root.put(target + "_class_name", targetClassName);
                root.put(target + "_class_name_uncapitalize", StringUtils.uncapitalize(targetClassName));
                root.put(target + "_class_full_name", targetClassFullName);

                process(
                        cfg.getTemplate(StringUtils.capitalize(target) + ".ftl"),
                        root,
                        rootPath + File.separator + targetPackagePath + File.separator,
                        targetClassName + ".java"
                );
            }

            // Built from projectName and service rather than the entity's package, so all entities
            // of one service share one bean package.
            String beanPackage = "com.ixvoria." + projectName + ".bean." + service;
            String beanPackagePath = rootPath + beanPackage.replace(".", File.separator);
            root.put("bean_package", beanPackage);
            process(
                    cfg.getTemplate("Bean.ftl"),
                    root,
                    beanPackagePath + File.separator,
                    className + "Bean.java"
            );

            String beanClassFullName = "com.ixvoria." + projectName + ".bean." + service + "." + className + "Bean";
            String clientPackage = "com.ixvoria." + projectName + ".client." + service;
            String clientPackagePath = rootPath + clientPackage.replace(".", File.separator);
            root.put("client_package", clientPackage);
            root.put("bean_class_full_name", beanClassFullName);
            process(
                    cfg.getTemplate("Client.ftl"),
                    root,
                    clientPackagePath + File.separator,
                    className + "Client.java"
            );

            // Must follow the target loop, since it reuses the controller package path and class
            // name, giving e.g. OrderControllerTest.java under a test folder.
            process(
                    cfg.getTemplate("Test.ftl"),
                    root,
                    rootPath + File.separator + "test" + File.separator + root.get("controller_package_path") + File.separator,
                    root.get("controller_class_name") + "Test.java"
            );
        }

        debug("Source Code Builder Done. Processed entities size: " + entityNames.size());
    }

    private static void debug(String message) {
        System.out.println(message);
    }

    /**
     * Rejects a directory plus file name longer than 300 characters, creates missing directories,
     * then renders into the file as UTF-8, replacing existing content; the writer closes even if
     * rendering fails.
     */
    private static void process(Template template, Map<String, Object> root, String dir, String fileName) throws Exception, FileNotFoundException {
        if ((dir + fileName).length() > 300) {
            throw new IllegalArgumentException("Dir path too long.");
        }

        File directory = new File(dir);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        debug("Write to file: " + dir + fileName);

        try (Writer out = new OutputStreamWriter(new FileOutputStream(dir + fileName), "UTF-8")) {
            template.process(root, out);
        }
    }

    /**
     * Returns an empty string for null; otherwise, after uncapitalize, each ASCII capital becomes
     * a hyphen plus its lower-case letter, so orderItem gives order-item.
     */
    public static String propertyToField(String property) {
        if (null == property) {
            return "";
        }
        char[] chars = StringUtils.uncapitalize(property).toCharArray();
        StringBuffer sb = new StringBuffer();
        for (char c : chars) {
            if (CharUtils.isAsciiAlphaUpper(c)) {
                sb.append("-" + CharUtils.toString(c).toLowerCase());
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase();
    }
}
