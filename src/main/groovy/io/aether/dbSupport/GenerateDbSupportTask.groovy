/*
 * Gradle task that scans the Java sources under sourceDir with JavaParser and finds classes
 * annotated DBEntity. For each one it writes a Java class named after the entity plus "Metadata",
 * holding the table DDL, the row mapping and asynchronous CRUD code, and then writes a
 * DatabaseRegistrations class that constructs all of them. generate drives the run:
 * findEntityClasses collects each class with its table name, and generateMetadata turns every
 * field into a map through getFieldInfo and builds the SQL and mapping text. generateMetadataCode
 * then assembles the final source. Converter fields are resolved through imports to source files
 * and typed by the interface they implement.
 */
package io.aether.dbSupport

import com.github.javaparser.JavaParser
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.expr.AnnotationExpr
import com.github.javaparser.ast.expr.ClassExpr
import com.github.javaparser.ast.expr.NormalAnnotationExpr
import com.github.javaparser.ast.expr.StringLiteralExpr
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Задача для генерации метаданных базы данных на основе аннотированных классов.
 * <p>
 * Задача выполняет следующие действия:
 * <ul>
 *   <li>Находит классы с аннотацией {@code @DBEntity} в исходном коде.</li>
 *   <li>Генерирует классы метаданных для каждой сущности, которые включают SQL-запросы
 *       на создание таблиц, методы для сохранения, удаления и получения данных.</li>
 *   <li>Генерирует вспомогательный класс {@code DatabaseRegistrations} для регистрации всех найденных сущностей.</li>
 * </ul>
 * Использует библиотеку JavaParser для анализа исходного кода Java.
 */
class GenerateDbSupportTask extends DefaultTask {

    /** Директория с исходным кодом, где будут производиться поиск сущностей. */
    @InputDirectory
    File sourceDir

    /** Выходная директория, в которую будут генерироваться файлы метаданных. */
    @OutputDirectory
    File outputDir

    /**
     * Точка входа задачи. Выполняет генерацию DB support кода по следующему алгоритму:
     * <ol>
     *   <li>Проверяет, что входная и выходная директории существуют (или создаёт выходную).</li>
     *   <li>Ищет классы с аннотацией {@code @DBEntity}.</li>
     *   <li>Для каждой найденной сущности генерирует её метаданные.</li>
     *   <li>Генерирует класс {@code DatabaseRegistrations} для массовой регистрации сущностей.</li>
     * </ol>
     * <p>
     * Если входная директория некорректна, выбрасывается {@link IllegalArgumentException};
     * при ошибке поиска или генерации выбрасывается {@link RuntimeException}.
     */
    @TaskAction
    void generate() {
        logger.lifecycle("Начало генерации DB-support.")

        // The source directory must exist and be a directory; otherwise the task fails before
        // anything is written to outputDir.
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            logger.error("Входная директория не существует или не является директорией: ${sourceDir.absolutePath}")
            throw new IllegalArgumentException("Неверная входная директория.")
        }
        logger.lifecycle("Входная директория: ${sourceDir.absolutePath}")

        // mkdirs also creates missing parent folders; its boolean result is not checked, so a
        // failure to create shows up only later, when a file is written.
        if (!outputDir.exists()) {
            outputDir.mkdirs()
            logger.lifecycle("Выходная директория не существует. Создана: ${outputDir.absolutePath}")
        } else {
            logger.lifecycle("Выходная директория: ${outputDir.absolutePath}")
        }

        // This outer catch wraps every failure again, so an entity error surfaces as a
        // RuntimeException whose cause is the entity-specific RuntimeException built in the inner
        // catch.
        try {
            def entityClasses = findEntityClasses()
            // With no entities the task returns early, so neither metadata files nor
            // DatabaseRegistrations are written, and files left from an earlier run stay as they
            // are.
            if (entityClasses.isEmpty()) {
                logger.warn("Не найдено классов с аннотацией @DBEntity.")
                return
            }

            logger.lifecycle("Найдено ${entityClasses.size()} сущностей для обработки: ${entityClasses.collect { it.entityClass.getNameAsString() }}")

            // Metadata for every entity is generated first, in the order findEntityClasses
            // returned them; the first failing entity stops the loop, so the registrations file is
            // never written for a partial set.
            entityClasses.each { entityInfo ->
                try {
                    logger.lifecycle("Обработка сущности: ${entityInfo.entityClass.getNameAsString()}")
                    generateMetadata(entityInfo.entityClass, entityInfo.tableName)
                    logger.lifecycle("Сущность успешно обработана: ${entityInfo.entityClass.getNameAsString()}")
                } catch (Exception e) {
                    logger.error("Ошибка при обработке сущности ${entityInfo.entityClass.getNameAsString()}: ${e.message}", e)
                    // The message names the failing entity, and the original exception stays
                    // attached as the cause.
                    throw new RuntimeException("Генерация DB-support не удалась для сущности: ${entityInfo.entityClass.getNameAsString()}", e)
                }
            }

            try {
                // Only the class declarations are passed on, because the table names were already
                // consumed by generateMetadata.
                generateRegistrations(entityClasses.collect { it.entityClass })
                logger.lifecycle("Генерация DB-support успешно завершена.")
            } catch (Exception e) {
                logger.error("Ошибка при генерации регистраций: ${e.message}", e)
                throw new RuntimeException("Генерация DB-support не удалась во время регистрации", e)
            }
        } catch (Exception e) {
            logger.error("Произошла общая ошибка во время генерации: ${e.message}", e)
            throw new RuntimeException("Генерация плагина не удалась", e)
        }
    }

    /**
     * Выполняет обход исходной директории и ищет все Java-файлы, содержащие классы,
     * помеченные аннотацией {@code @DBEntity}.
     * <p>
     * Для парсинга кода используется библиотека JavaParser.
     *
     * @return Список Map, где каждый Map содержит информацию о найденной сущности:
     *         {entityClass: ClassOrInterfaceDeclaration, tableName: String}
     */
    List<Map<String, Object>> findEntityClasses() {
        logger.info("Поиск классов с аннотацией @DBEntity в ${sourceDir.absolutePath}")
        // Each element is a map with the keys entityClass (the JavaParser declaration, still
        // attached to its CompilationUnit) and tableName.
        List entities = []
        Integer processedFiles = 0
        Integer foundEntities = 0
        // One parser instance is reused for every file of the walk.
        def parser = new JavaParser()

        // eachFileRecurse walks all entries below sourceDir at every depth; only names ending in
        // .java are parsed.
        sourceDir.eachFileRecurse { file ->
            if (file.name.endsWith(".java")) {
                processedFiles++
                logger.debug("Обработка файла: ${file.name}")
                try {
                    // getResult is empty when the parser produced no tree; this turns that case
                    // into null, so the file is skipped with a warning instead of failing the
                    // task.
                    CompilationUnit cu = parser.parse(file).getResult().orElse(null)
                    if (cu == null) {
                        logger.warn("Не удалось распарсить файл, пропуск: ${file.absolutePath}")
                        // Inside the closure this return only ends the current file; the walk
                        // continues with the next one.
                        return
                    }

                    // findAll searches the whole tree, so nested and inner classes carrying
                    // DBEntity are found too, each as a separate entity.
                    cu.findAll(ClassOrInterfaceDeclaration).each { cls ->
                        Optional annotationOpt = cls.getAnnotationByName("DBEntity")
                        if (annotationOpt.isPresent()) {
                            foundEntities++
                            AnnotationExpr annotation = annotationOpt.get()
                            String tableName = null

                            // Form @DBEntity(value = "users"): only a pair named value that holds
                            // a string literal sets the table name; other keys and non-literal
                            // values are ignored, which leaves the default.
                            if (annotation.isNormalAnnotationExpr()) {
                                NormalAnnotationExpr normalAnno = annotation.asNormalAnnotationExpr()
                                normalAnno.getPairs().each { pair ->
                                    if (pair.getNameAsString() == "value" && pair.getValue() instanceof StringLiteralExpr) {
                                        tableName = ((StringLiteralExpr) pair.getValue()).getValue()
                                    }
                                }
                            } else if (annotation.isSingleMemberAnnotationExpr()) {
                                // Form @DBEntity("users"): the member must be a string literal,
                                // otherwise asStringLiteralExpr throws and the catch below fails
                                // the whole task for that file. A bare @DBEntity matches neither
                                // branch and keeps tableName null.
                                tableName = annotation.asSingleMemberAnnotationExpr().getMemberValue().asStringLiteralExpr().getValue()
                            }

                            // A missing or empty name falls back to the lower-cased class name
                            // plus "s": class UserAccount gives "useraccounts", and class Box
                            // gives "boxs".
                            if (tableName == null || tableName.isEmpty()) {
                                tableName = "${cls.getNameAsString().toLowerCase()}s"
                                logger.info("Имя таблицы не указано для ${cls.getNameAsString()}. Использование имени по умолчанию: $tableName")
                            } else {
                                logger.info("Имя таблицы указано: $tableName")
                            }

                            // Entities are appended in walk order and then in declaration order
                            // within a file; two classes with the same simple name both stay in
                            // the list.
                            entities.add([entityClass: cls, tableName: tableName])
                            logger.info("Найден класс сущности: ${cls.getNameAsString()} с именем таблицы $tableName в файле ${file.name}")
                        }
                    }
                } catch (Exception e) {
                    // Any parse or annotation error here aborts the whole scan rather than
                    // skipping the file, unlike the empty-result case above.
                    logger.error("Не удалось распарсить файл ${file.name}: ${e.message}", e)
                    throw new RuntimeException("Не удалось обработать файл: ${file.absolutePath}", e)
                }
            }
        }
        // processedFiles counts every .java file seen, including ones skipped as unparsable, while
        // foundEntities counts annotated classes.
        logger.info("Обработано файлов: $processedFiles, найдено сущностей: $foundEntities")
        entities
    }

    /**
     * Ищет класс конвертера, используемого в аннотации {@code @DBSerialize}.
     *
     * @param className Имя класса конвертера.
     * @param entityCu CompilationUnit сущности, в которой используется конвертер.
     *                 Используется для разрешения имени класса через импорты.
     * @return Декларация класса конвертера ({@link ClassOrInterfaceDeclaration}).
     * @throws IllegalArgumentException если файл конвертера не найден.
     * @throws RuntimeException если не удалось распарсить файл конвертера или найти в нём класс.
     */
    ClassOrInterfaceDeclaration findConverterClass(String className, CompilationUnit entityCu) {
        logger.info("Поиск класса конвертера: $className")

        // Resolution tries an import whose name ends with "." plus the simple name first, then the
        // entity's own package. Example: JsonConv with import a.b.JsonConv gives a.b.JsonConv;
        // with no such import and package x.y it gives x.y.JsonConv. Wildcard imports never pass
        // the suffix test.
        String fullClassName = className
        Optional importedClass = entityCu.getImports().stream()
                .filter { it.getNameAsString().endsWith("." + className) }
                .findFirst()

        if (importedClass.isPresent()) {
            fullClassName = importedClass.get().getNameAsString()
        } else {
            // get() throws when the entity has no package declaration; this happens outside the
            // try below, so that exception reaches the caller unwrapped.
            String entityPackageName = entityCu.getPackageDeclaration().get().getNameAsString()
            fullClassName = entityPackageName + "." + className
        }

        // The converter must exist as a source file inside sourceDir; a converter available only
        // from a library or another source root is rejected here.
        def converterFile = findFileByFullyQualifiedName(fullClassName)
        if (converterFile == null) {
            logger.error("Файл класса конвертера $fullClassName не найден")
            throw new IllegalArgumentException("Файл класса конвертера не найден: $fullClassName")
        }

        def parser = new JavaParser()
        try {
            CompilationUnit cu = parser.parse(converterFile).getResult().orElse(null)
            if (cu == null) {
                logger.error("Не удалось распарсить файл конвертера: ${converterFile.absolutePath}")
                throw new IllegalArgumentException("Не удалось распарсить файл конвертера")
            }

            // The first class or interface declaration in tree order is returned, which is the
            // converter only when it is the first type declared in its file.
            def converterClass = cu.findFirst(ClassOrInterfaceDeclaration).orElse(null)
            if (converterClass == null) {
                throw new IllegalArgumentException("Класс конвертера не найден в файле: $fullClassName")
            }
            return converterClass
        } catch (Exception e) {
            logger.error("Ошибка парсинга файла конвертера $fullClassName: ${e.message}")
            throw new RuntimeException("Не удалось распарсить класс конвертера", e)
        }
    }

    /**
     * Находит файл Java по его полностью квалифицированному имени (FQCN).
     * Работает только для файлов в пределах {@code sourceDir}.
     *
     * @param fullyQualifiedName Полное имя класса (например, "com.example.model.User").
     * @return Файл ({@link File}) или null, если файл не найден.
     */
    File findFileByFullyQualifiedName(String fullyQualifiedName) {
        // Dots become slashes, so "com.example.model.User" maps to
        // sourceDir/com/example/model/User.java. A class nested inside another type maps to a path
        // with no file of its own, which gives null.
        String path = fullyQualifiedName.replaceAll("\\.", "/") + ".java"
        File file = new File(sourceDir, path)
        return file.exists() ? file : null
    }

    /**
     * Проверяет, реализует ли класс определённый интерфейс, указанный по имени.
     * Для проверки используется простое сравнение строкового имени интерфейса.
     *
     * @param clazz Декларация класса для проверки.
     * @param interfaceName Имя интерфейса (например, "DBBytesConverter").
     * @return {@code true}, если класс реализует указанный интерфейс, иначе {@code false}.
     */
    boolean implementsInterface(ClassOrInterfaceDeclaration clazz, String interfaceName) {
        // Only the class's own implements clause is checked, and only by simple name, so
        // "DBBytesConverter<Foo>" or a qualified form matches. An interface inherited through a
        // superclass or a parent interface does not match.
        return clazz.getImplementedTypes().any { type -> type.getNameAsString() == interfaceName }
    }

    /**
     * Извлекает и анализирует информацию о поле сущности.
     * Определяет SQL-тип, значение по умолчанию, связь с конвертером и т.д.
     *
     * @param field Декларация поля класса.
     * @param entityClassName Имя класса сущности (для сообщений об ошибках).
     * @param entityCu Compilation Unit сущности (для разрешения импортов конвертера).
     * @return Карту с информацией о поле:
     *         {name, type, sqlType, isId, isNullable, defaultValue, converter}
     * @throws IllegalStateException если аннотация @DBSerialize используется некорректно.
     * @throws IllegalArgumentException если тип поля не поддерживается.
     * @throws RuntimeException при ошибке анализа конвертера.
     */
    Map<String, Object> getFieldInfo(FieldDeclaration field, String entityClassName, CompilationUnit entityCu) {
        // Only the first variable of a declaration is used, so in "int a, b;" the variable b gets
        // no column.
        String fieldName = field.getVariables().get(0).getNameAsString()
        // getCommonType gives the declared type text, for example "Long", "UUID" or
        // "List<String>"; this string later picks the SQL type and the ResultSet getter, and it is
        // used in the casts of the generated code.
        String fieldType = field.getCommonType().asString()
        String sqlType = null

        // isNullable starts as true but is always overwritten below from the Nullable annotation,
        // so a field without that annotation ends up NOT NULL.
        Map fieldInfo = [
                name: fieldName,
                type: fieldType,
                defaultValue: null,
                converter: null,
                isNullable: true
        ]

        // A DBSerialize field takes its SQL type from its converter rather than from its Java
        // type. A bare @DBSerialize without arguments matches neither branch below and leaves
        // sqlType null, which generateMetadata later rejects.
        Optional<AnnotationExpr> serializeAnnotation = field.getAnnotationByName("DBSerialize")
        if (serializeAnnotation.isPresent()) {
            AnnotationExpr annotation = serializeAnnotation.get()
            String converterClassName = ""
            if (annotation.isNormalAnnotationExpr()) {
                NormalAnnotationExpr serializeAnno = annotation.asNormalAnnotationExpr()
                // Only a value pair that holds a class literal counts, as in @DBSerialize(value =
                // JsonConv.class); the simple name of that class is kept.
                Optional<ClassExpr> classExpr = serializeAnno.getPairs().stream()
                        .filter { it.getNameAsString() == "value" }
                        .map { it.getValue() }
                        .filter { it instanceof ClassExpr }
                        .map { (ClassExpr) it }
                        .findFirst()

                if (!classExpr.isPresent()) {
                    throw new IllegalStateException("Аннотация @DBSerialize должна иметь Class<?> value.")
                }
                converterClassName = classExpr.get().getType().getNameAsString()
                fieldInfo.converter = converterClassName

                ClassOrInterfaceDeclaration converterClass
                try {
                    converterClass = findConverterClass(converterClassName, entityCu)
                    // DBBytesConverter is tested first, so a converter implementing both
                    // interfaces maps to BLOB; a string converter maps to TEXT.
                    if (implementsInterface(converterClass, "DBBytesConverter")) {
                        sqlType = "BLOB"
                    } else if (implementsInterface(converterClass, "DBStringConverter")) {
                        sqlType = "TEXT"
                    } else {
                        throw new IllegalArgumentException("Класс конвертера $converterClassName не реализует ни DBBytesConverter, ни DBStringConverter.")
                    }
                } catch (Exception e) {
                    logger.error("Ошибка при анализе конвертера $converterClassName для поля $fieldName: ${e.message}")
                    throw new RuntimeException("Не удалось проанализировать конвертер", e)
                }
            } else if (annotation.isSingleMemberAnnotationExpr()) {
                // Form @DBSerialize(JsonConv.class); a member that is not a class literal makes
                // asClassExpr throw before the try, so that exception propagates unwrapped.
                converterClassName = annotation.asSingleMemberAnnotationExpr().getMemberValue().asClassExpr().getType().getNameAsString()
                fieldInfo.converter = converterClassName

                ClassOrInterfaceDeclaration converterClass
                try {
                    converterClass = findConverterClass(converterClassName, entityCu)
                    if (implementsInterface(converterClass, "DBBytesConverter")) {
                        sqlType = "BLOB"
                    } else if (implementsInterface(converterClass, "DBStringConverter")) {
                        sqlType = "TEXT"
                    } else {
                        throw new IllegalArgumentException("Неподдерживаемый интерфейс конвертера: $converterClassName")
                    }
                } catch (Exception e) {
                    logger.error("Ошибка при анализе конвертера $converterClassName для поля $fieldName: ${e.message}")
                    throw new RuntimeException("Не удалось проанализировать конвертер", e)
                }
            }
        } else {
            // The position text, such as "User.age", only serves the error message when the Java
            // type has no mapping.
            sqlType = getSqlType("${entityClassName}.${fieldName}", fieldType)
        }

        fieldInfo.sqlType = sqlType
        // A field marked Id becomes a key column; more than one marked field forms a composite
        // key, which generateMetadata and generateMetadataCode handle separately.
        fieldInfo.isId = field.getAnnotationByName("Id").isPresent()
        fieldInfo.isNullable = field.getAnnotationByName("Nullable").isPresent()

        // Default values are kept as plain text with every double quote stripped:
        // @DefaultValue("guest") gives guest and @DefaultValue(5) gives 5. SQL quoting is decided
        // later from the Java type.
        if (field.getAnnotationByName("DefaultValue").isPresent()) {
            AnnotationExpr annotation = field.getAnnotationByName("DefaultValue").get()
            if (annotation instanceof NormalAnnotationExpr) {
                NormalAnnotationExpr defaultValueAnno = annotation.asNormalAnnotationExpr()
                // In the normal form the first pair is used whatever its name; an annotation
                // written with empty parentheses has no pairs, and get(0) throws.
                fieldInfo.defaultValue = defaultValueAnno.getPairs().get(0).getValue().toString().replaceAll('"', '')
            } else if (annotation.isSingleMemberAnnotationExpr()) {
                fieldInfo.defaultValue = annotation.asSingleMemberAnnotationExpr().getMemberValue().toString().replaceAll('"', '')
            }
        }

        return fieldInfo
    }

    /**
     * Генерирует класс метаданных для указанной сущности.
     * Создаёт Java-класс, реализующий интерфейс {@code IEntityMetadata<T>},
     * и записывает его в выходную директорию.
     *
     * @param entityClass Декларация класса сущности.
     * @param tableName Имя таблицы в базе данных.
     * @throws IllegalStateException если не удалось найти CompilationUnit или пакет сущности.
     * @throws IllegalStateException если у сущности нет поля с аннотацией {@code @Id}.
     * @throws IllegalStateException если не удалось определить SQL-тип поля.
     */
    void generateMetadata(ClassOrInterfaceDeclaration entityClass, String tableName) {
        String entityClassName = entityClass.getNameAsString()
        logger.info("Генерация метаданных для класса: $entityClassName с именем таблицы: $tableName")

        // The declaration must still be attached to the CompilationUnit parsed in
        // findEntityClasses; that unit supplies the imports and the package used for converters
        // and generated imports.
        CompilationUnit entityCu = entityClass.findCompilationUnit().orElse(null)
        if (entityCu == null) {
            logger.error("Не удалось найти CompilationUnit для класса: $entityClassName")
            throw new IllegalStateException("Не удалось найти CompilationUnit для класса: $entityClassName")
        }

        // getFields returns every field declaration in the class body with no filter on modifiers,
        // and each one becomes a column.
        List fields = entityClass.getFields()
        // An entity without fields gets no metadata file, and the method returns before the
        // package check runs.
        if (fields.isEmpty()) {
            logger.warn("Класс сущности $entityClassName не имеет полей. Генерация пропущена.")
            return
        }

        String packageName = entityCu.getPackageDeclaration()
                .map { it.getNameAsString() }
                .orElse("")
        // A package is required because the generated class lives in io.aether.utils.dbSupport and
        // must import the entity by its full name.
        if (packageName.isEmpty()) {
            logger.error("Класс сущности $entityClassName должен находиться в пакете.")
            throw new IllegalStateException("Класс сущности $entityClassName не имеет пакета.")
        }

        String metadataClassName = entityClassName + "Metadata"

        // Entity imports are copied verbatim so that field types and converters resolve in the
        // generated file; the set drops exact duplicates, and HashSet leaves the import order
        // undefined.
        Set requiredImports = new HashSet()
        entityCu.getImports().each {
            requiredImports.add(it.toString())
        }
        requiredImports.add("import ${packageName}.${entityClassName};")
        requiredImports.add("import java.sql.ResultSet;")
        requiredImports.add("import java.sql.SQLException;")
        requiredImports.add("import java.util.List;")
        requiredImports.add("import java.util.function.Consumer;")

        // Column definitions are appended inside this parenthesis in field order; the closing
        // parenthesis is added only after the optional composite-key clause.
        StringBuilder createTableSql = new StringBuilder("CREATE TABLE IF NOT EXISTS $tableName (")
        StringBuilder mapRowCode = new StringBuilder()
        List fieldNames = []
        // Maps each field name to its converter's simple name; generateMetadataCode uses it to
        // wrap values in convert calls for INSERT and UPDATE.
        Map converterTypes = new HashMap()
        List fieldInfos = []

        // getFieldInfo runs once per field here and its failures propagate, so one bad field
        // aborts metadata for the whole entity.
        for (FieldDeclaration field in fields) {
            Map fieldInfo = getFieldInfo(field, entityClassName, entityCu)
            fieldInfos.add(fieldInfo)
            fieldNames.add(fieldInfo.name)
            if (fieldInfo.converter) {
                converterTypes.put(fieldInfo.name, fieldInfo.converter)
                // The package check above guarantees that getFullClassNameForConverter can read
                // the package when no import matches.
                String fullConverterClassName = getFullClassNameForConverter(fieldInfo.converter, entityCu)
                if (fullConverterClassName) {
                    requiredImports.add("import $fullConverterClassName;")
                }
            }
        }

        // Example: fields id (marked Id) and name give idFieldNames [id] and idFieldType from id;
        // fields orderId and lineNo, both marked Id, give a composite key and a null idFieldType.
        List idFieldNames = fieldInfos.findAll { it.isId }.collect { it.name }
        String idFieldType = idFieldNames.size() == 1 ? fieldInfos.find { it.isId }.type : null

        // At least one Id field is required; this check comes after all fields were analysed, so a
        // field error is reported before a missing id.
        if (idFieldNames.isEmpty()) {
            throw new IllegalStateException("Класс сущности ${entityClassName} не имеет поля с аннотацией @Id. Пожалуйста, укажите одно.")
        }
        // save leaves a new entity's single key out of the INSERT, and SQLite assigns it only to an
        // INTEGER PRIMARY KEY column (64 bits there), so a single long key is declared INTEGER.
        if (idFieldNames.size() == 1 && fieldInfos.find { it.isId }.sqlType == "BIGINT") fieldInfos.find { it.isId }.sqlType = "INTEGER"

        for (int i = 0; i < fieldInfos.size(); i++) {
            Map fieldInfo = fieldInfos.get(i)
            String fieldName = fieldInfo.name
            String sqlType = fieldInfo.sqlType
            // Column names are the lower-cased field names with no separators added, so userName
            // becomes username; generateMetadataCode applies the same rule, which keeps the SQL
            // and the mapping aligned.
            String dbColumnName = fieldName.toLowerCase()

            if (sqlType == null) {
                throw new IllegalStateException("Не удалось определить SQL тип для поля '${fieldName}' в сущности '${entityClassName}'. Пожалуйста, убедитесь, что это поддерживаемый тип или используется конвертер @DBSerialize.")
            }

            def constraints = []
            if (fieldInfo.defaultValue != null) {
                def defaultValue = fieldInfo.defaultValue
                // Quotes are added only when the Java type text is in this list, so String and
                // UUID defaults are quoted and other defaults are inserted as written: guest on a
                // String gives DEFAULT 'guest', and 5 on an int gives DEFAULT 5.
                boolean needsQuotes = ["TEXT", "UUID", "String"].contains(fieldInfo.type)
                if (needsQuotes) {
                    constraints << "DEFAULT '" + defaultValue + "'"
                } else {
                    constraints << "DEFAULT $defaultValue"
                }
            }

            if (!fieldInfo.isNullable) constraints << "NOT NULL"
            // A single id column gets an inline PRIMARY KEY; composite keys get a table-level
            // clause after the loop.
            if (fieldInfo.isId && idFieldNames.size() == 1) constraints << "PRIMARY KEY"
            def constraintsString = constraints.join(" ")
            // With no constraints the definition ends in a trailing space, as in "name TEXT "; a
            // Long id without Nullable reads "id INTEGER NOT NULL PRIMARY KEY".
            createTableSql.append("${dbColumnName} ${sqlType} $constraintsString")
            if (i < fieldInfos.size() - 1) createTableSql.append(", ")

            String setterCode = null
            // getInt, getLong, getDouble and getBoolean give 0 or false for SQL NULL, so a boxed
            // field is read as null when the column holds NULL.
            String readCode = "resultSet.get${getResultSetMethod(fieldInfo.type as String)}(\"$dbColumnName\")"
            if (fieldInfo.type in ["Integer", "Long", "Double", "Boolean"]) readCode = "(resultSet.getObject(\"$dbColumnName\") == null ? null : $readCode)"
            // SQLite returns a stored UUID as its text, so a UUID field is parsed from getString.
            if (fieldInfo.type == "UUID") readCode = "(resultSet.getString(\"$dbColumnName\") == null ? null : UUID.fromString(resultSet.getString(\"$dbColumnName\")))"
            // Mapping code prefers a one-argument setter and otherwise assigns the field directly,
            // which needs the field to be accessible from the generated package.
            if (hasSetter(entityClass, fieldName)) {
                if (fieldInfo.converter) {
                    String resultSetMethod = null
                    // The converter is parsed again here to pick the ResultSet getter: byte
                    // converters read with getBytes, string converters with getString, and
                    // anything else with getObject.
                    ClassOrInterfaceDeclaration converterClazz = findConverterClass(fieldInfo.converter, entityCu)
                    if (implementsInterface(converterClazz, "DBBytesConverter")) {
                        resultSetMethod = "getBytes"
                    } else if (implementsInterface(converterClazz, "DBStringConverter")) {
                        resultSetMethod = "getString"
                    } else {
                        resultSetMethod = "getObject"
                    }
                    // Example for a setter without a converter: a String field name gives
                    // instance.setName((String)resultSet.getString("name")). A converter field
                    // wraps the value read in new JsonConv().convert(...) before the cast.
                    setterCode = "instance.${getSetterName(fieldName)}((${fieldInfo.type})new ${fieldInfo.converter}().convert(resultSet.${resultSetMethod}(\"$dbColumnName\")));"
                } else {
                    // getResultSetMethod supplies the suffix for the types other than UUID.
                    setterCode = "instance.${getSetterName(fieldName)}((${fieldInfo.type})${readCode});"
                }
            } else {
                if (fieldInfo.converter) {
                    String resultSetMethod = null
                    ClassOrInterfaceDeclaration converterClazz = findConverterClass(fieldInfo.converter, entityCu)
                    if (implementsInterface(converterClazz, "DBBytesConverter")) {
                        resultSetMethod = "getBytes"
                    } else if (implementsInterface(converterClazz, "DBStringConverter")) {
                        resultSetMethod = "getString"
                    } else {
                        resultSetMethod = "getObject"
                    }
                    // Direct-assignment example with a converter: instance.data = (Payload)new
                    // JsonConv().convert(resultSet.getString("data")); a plain int field gives
                    // instance.score = (int)resultSet.getInt("score").
                    setterCode = "instance.${fieldName} = (${fieldInfo.type})new ${fieldInfo.converter}().convert(resultSet.${resultSetMethod}(\"$dbColumnName\"));"
                } else {
                    setterCode = "instance.${fieldName} = (${fieldInfo.type})${readCode};"
                }
            }
            mapRowCode.append("        $setterCode\n")
        }

        // A single id column already carries an inline PRIMARY KEY constraint
        if (idFieldNames.size() > 1) {
            createTableSql.append(", PRIMARY KEY (")
            idFieldNames.eachWithIndex { idFieldName, index ->
                createTableSql.append(idFieldName.toLowerCase())
                if (index < idFieldNames.size() - 1) {
                    createTableSql.append(", ")
                }
            }
            createTableSql.append(")")
        }

        // Full example for a Long id marked Id and a String name marked Nullable, in table users:
        // CREATE TABLE IF NOT EXISTS users (id INTEGER NOT NULL PRIMARY KEY, name TEXT ).
        createTableSql.append(")")
        logger.info("Сгенерирован SQL для создания таблицы: ${createTableSql.toString()}")

        String metadataCode = generateMetadataCode(
                packageName, entityClassName, metadataClassName, tableName,
                createTableSql, mapRowCode, fieldNames, idFieldNames,
                idFieldType, converterTypes, requiredImports.join("\n"), entityClass, fieldInfos
        )

        // Every metadata class goes to the same fixed package folder whatever the entity's
        // package, and it overwrites a file of the same name from an earlier run.
        File metadataFile = new File(outputDir, "io/aether/utils/dbSupport/${metadataClassName}.java")
        metadataFile.parentFile.mkdirs()
        metadataFile.text = metadataCode
        logger.lifecycle("Файл метаданных сгенерирован: ${metadataFile.absolutePath}")
    }

    /**
     * Генерирует текст Java-кода для класса метаданных.
     *
     * @param packageName Имя пакета сущности.
     * @param entityClassName Имя класса сущности.
     * @param metadataClassName Имя генерируемого класса метаданных.
     * @param tableName Имя таблицы в БД.
     * @param createTableSql StringBuilder с SQL-запросом на создание таблицы.
     * @param mapRowCode StringBuilder с кодом для маппинга строки результата (ResultSet) в объект сущности.
     * @param fieldNames Список имён всех полей сущности.
     * @param idFieldNames Список имён полей, помеченных как Id.
     * @param idFieldType Тип поля Id (если оно одно).
     * @param converterTypes Карта: имя поля -> класс конвертера (для полей с @DBSerialize).
     * @param entityImports Строка с необходимыми импортами.
     * @param entityClass Декларация класса сущности (для анализа геттеров/сеттеров).
     * @param fieldInfos Список информации о полях сущности.
     * @return Сгенерированный исходный код класса метаданных в виде строки.
     */
    String generateMetadataCode(
            String packageName,
            String entityClassName,
            String metadataClassName,
            String tableName,
            StringBuilder createTableSql,
            StringBuilder mapRowCode,
            List<String> fieldNames,
            List<String> idFieldNames,
            String idFieldType,
            Map<String, String> converterTypes,
            String entityImports,
            ClassOrInterfaceDeclaration entityClass,
            List<Map<String, Object>> fieldInfos
    ) {
        StringBuilder insertFields = new StringBuilder()
        StringBuilder insertValues = new StringBuilder()
        StringBuilder updateSet = new StringBuilder()
        // Id fields are left out of the INSERT and SET lists. Example: fields id, name and age
        // with id as the key give the columns "name, age", the values "?, ?" and the set "name =
        // ?, age = ?".
        List nonIdFieldNames = fieldNames.findAll { !idFieldNames.contains(it) }

        insertFields.append(nonIdFieldNames.collect { it.toLowerCase() }.join(", "))
        insertValues.append(nonIdFieldNames.collect { "?" }.join(", "))
        updateSet.append(nonIdFieldNames.collect { "${it.toLowerCase()} = ?" }.join(", "))

        // Both parameter lists follow the order of fieldNames, which matches the column lists
        // built above.
        String getInsertParamsCode = getInsertParams(fieldNames, idFieldNames, converterTypes, entityClass)
        String getUpdateParamsCode = getUpdateParams(fieldNames, idFieldNames, converterTypes, entityClass)

        StringBuilder whereCondition = new StringBuilder()
        idFieldNames.eachWithIndex { idFieldName, index ->
            if (index > 0) whereCondition.append(" AND ")
            whereCondition.append("${idFieldName.toLowerCase()} = ?")
        }

        StringBuilder findByIdCode = new StringBuilder()
        // findById and deleteById are generated only for a single key; with a composite key they
        // report UnsupportedOperationException to errorHandler at once, without using the
        // executor.
        if (idFieldNames.size() == 1) {
            // Generated bodies run on the manager's executor, so the handlers are called later
            // from that executor, and exceptions go to errorHandler instead of the caller; this
            // metadata object is passed to executeSelect together with the id.
            findByIdCode.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
            findByIdCode.append("            try {\n")
            findByIdCode.append("                String sql = \"SELECT * FROM \" + getTableName() + \" WHERE ${idFieldNames[0].toLowerCase()} = ?\";\n")
            findByIdCode.append("                List<${entityClassName}> results = getDatabaseManager().getWorker().executeSelect(sql, new Object[]{id}, this);\n")
            // findById hands null to resultHandler when no row matches, and the first row
            // otherwise.
            findByIdCode.append("                resultHandler.accept(results.isEmpty() ? null : results.get(0));\n")
            findByIdCode.append("            } catch (Exception e) {\n")
            findByIdCode.append("                errorHandler.accept(e);\n")
            findByIdCode.append("            }\n")
            findByIdCode.append("        });\n")
        } else {
            findByIdCode.append("        errorHandler.accept(new UnsupportedOperationException(\"findById не поддерживается для составных ключей\"));\n")
        }

        StringBuilder deleteByIdCode = new StringBuilder()
        if (idFieldNames.size() == 1) {
            deleteByIdCode.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
            deleteByIdCode.append("            try {\n")
            deleteByIdCode.append("                String sql = \"DELETE FROM \" + getTableName() + \" WHERE ${idFieldNames[0].toLowerCase()} = ?\";\n")
            deleteByIdCode.append("                int affectedRows = getDatabaseManager().getWorker().executeUpdate(sql, new Object[]{id});\n")
            // deleteById reports true only when at least one row was removed.
            deleteByIdCode.append("                resultHandler.accept(affectedRows > 0);\n")
            deleteByIdCode.append("            } catch (Exception e) {\n")
            deleteByIdCode.append("                errorHandler.accept(e);\n")
            deleteByIdCode.append("            }\n")
            deleteByIdCode.append("        });\n")
        } else {
            deleteByIdCode.append("        errorHandler.accept(new UnsupportedOperationException(\"deleteById не поддерживается для составных ключей\"));\n")
        }

        StringBuilder saveCode = new StringBuilder()
        if (idFieldNames.size() == 1) {
            String idFieldName = idFieldNames[0]
            String idGetterCall = getGetterOrFieldAccess(entityClass, idFieldName)
            // The driver may return a generated key as an Integer, which a long key converts first.
            String idSetterCall = getSetterOrFieldAssignment(entityClass, idFieldName, idFieldType in ["long", "Long"] ? "((Number) generatedId).longValue()" : "generatedId")
            // A null boxed id, or a numeric primitive id equal to 0, marks the entity as new and
            // leads to an INSERT; any other value leads to an UPDATE keyed by that id.
            String nullCheckCondition = isPrimitive(idFieldType) ? "($idGetterCall == 0L)" : "($idGetterCall == null)"

            saveCode.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
            saveCode.append("            try {\n")
            saveCode.append("                if ($nullCheckCondition) {\n")
            saveCode.append("                    String sql = \"INSERT INTO \" + getTableName() + \" (${insertFields}) VALUES (${insertValues})\";\n")
            // The INSERT omits the id column, and the value returned by executeInsert is written
            // back into the entity before resultHandler receives it; it is cast to the setter
            // parameter type or to the field type.
            saveCode.append("                    Object generatedId = getDatabaseManager().getWorker().executeInsert(sql, new Object[]{\n")
            saveCode.append("                        ${getInsertParamsCode}\n")
            saveCode.append("                    });\n")
            saveCode.append("                    ${idSetterCall};\n")
            saveCode.append("                    resultHandler.accept(entity);\n")
            saveCode.append("                } else {\n")
            // Placeholders run through the SET columns first and the id last, which is the order
            // getUpdateParams emits: name, age, then id.
            saveCode.append("                    String sql = \"UPDATE \" + getTableName() + \" SET ${updateSet} WHERE ${idFieldName.toLowerCase()} = ?\";\n")
            saveCode.append("                    Object[] params = new Object[]{\n")
            saveCode.append("                        ${getUpdateParamsCode}\n")
            saveCode.append("                    };\n")
            saveCode.append("                    getDatabaseManager().getWorker().executeUpdate(sql, params);\n")
            saveCode.append("                    resultHandler.accept(entity);\n")
            saveCode.append("                }\n")
            saveCode.append("            } catch (Exception e) {\n")
            saveCode.append("                errorHandler.accept(e);\n")
            saveCode.append("            }\n")
            saveCode.append("        });\n")
        } else {
            // Composite keys use one upsert statement: an INSERT listing the non-id columns and
            // then the id columns, with ON CONFLICT on the key columns updating the non-id
            // columns. This is the upsert form used by PostgreSQL and SQLite.
            saveCode.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
            saveCode.append("            try {\n")
            saveCode.append("                String sql = \"INSERT INTO \" + getTableName() + \" (${insertFields.toString() + ', ' + idFieldNames.collect { it.toLowerCase() }.join(', ')}) \" +\n")
            saveCode.append("                        \"VALUES (${insertValues.toString() + ', ' + idFieldNames.collect { '?' }.join(', ')}) \" +\n")
            saveCode.append("                        \"ON CONFLICT (${idFieldNames.collect { it.toLowerCase() }.join(', ')}) DO UPDATE SET \" + \n")
            saveCode.append("                         \"${updateSet}\";\n")
            saveCode.append("                Object[] params = new Object[]{\n")
            // Parameters start with the non-id values, add the separator only when there are any,
            // then add the id values, and then the non-id values again for the SET placeholders.
            saveCode.append("                    ${getInsertParamsCode + (getInsertParamsCode ? ', ' : '')}${idFieldNames.collect { getGetterOrFieldAccess(entityClass, it) }.join(', ')},\n")
            saveCode.append("                    ${getInsertParamsCode}\n")
            saveCode.append("                };\n")
            saveCode.append("                getDatabaseManager().getWorker().executeUpdate(sql, params);\n")
            saveCode.append("                resultHandler.accept(entity);\n")
            saveCode.append("            } catch (Exception e) {\n")
            saveCode.append("                errorHandler.accept(e);\n")
            saveCode.append("            }\n")
            saveCode.append("        });\n")
        }

        StringBuilder metadataFileContent = new StringBuilder()
        // The generated file declares the fixed package io.aether.utils.dbSupport, matching the
        // folder chosen in generateMetadata.
        metadataFileContent.append("package io.aether.utils.dbSupport;\n")
        metadataFileContent.append(entityImports + "\n")
        metadataFileContent.append("public class " + metadataClassName + " implements IEntityMetadata<" + entityClassName + "> {\n\n")

        metadataFileContent.append("    private final IDatabaseManager manager;\n")
        metadataFileContent.append("    public " + metadataClassName + "(IDatabaseManager manager) {\n")
        metadataFileContent.append("        this.manager = manager;\n")
        // Constructing the metadata object registers it with the given manager immediately.
        metadataFileContent.append("        this.manager.registerEntity(this);\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public Class<" + entityClassName + "> getEntityClass() {\n")
        metadataFileContent.append("        return " + entityClassName + ".class;\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public String getTableName() {\n")
        metadataFileContent.append("        return \"" + tableName + "\";\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public String getCreateTableSql() {\n")
        // Double quotes inside the SQL are escaped so the text survives as a Java string literal;
        // other characters are copied unchanged.
        metadataFileContent.append("        return \"" + createTableSql.toString().replace("\"", "\\\"") + "\";\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public " + entityClassName + " mapRow(ResultSet resultSet) throws SQLException {\n")
        metadataFileContent.append("        " + entityClassName + " instance = new " + entityClassName + "();\n")
        metadataFileContent.append(mapRowCode.toString())
        metadataFileContent.append("        return instance;\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        // Generated schema sync: a null TableInfo means the table is missing, and it is created
        // from getCreateTableSql. Otherwise each entity column is added when absent or checked for
        // a compatible type, and extra database columns are left alone.
        metadataFileContent.append("    public void validateAndUpdateTable(TableInfo tableInfo) throws SQLException {\n")
        metadataFileContent.append("        if (tableInfo == null) {\n")
        metadataFileContent.append("            manager.getWorker().initializeTable(getTableName(), getCreateTableSql());\n")
        metadataFileContent.append("            return;\n")
        metadataFileContent.append("        }\n")

        fieldInfos.each { fieldInfo ->
            String fieldName = fieldInfo.name
            String dbColumnName = fieldName.toLowerCase()
            String sqlType = fieldInfo.sqlType

            // Constraints are rebuilt with the same rules as the CREATE TABLE loop in
            // generateMetadata, so a column added later gets the same DEFAULT, NOT NULL and
            // single-key PRIMARY KEY text.
            def constraints = []
            if (fieldInfo.defaultValue != null) {
                def defaultValue = fieldInfo.defaultValue
                boolean needsQuotes = ["TEXT", "UUID", "String"].contains(fieldInfo.type)
                if (needsQuotes) {
                    constraints << "DEFAULT '" + defaultValue + "'"
                } else {
                    constraints << "DEFAULT " + defaultValue
                }
            }

            if (!fieldInfo.isNullable) {
                constraints << "NOT NULL"
            }

            if (fieldInfo.isId && idFieldNames.size() == 1) {
                constraints << "PRIMARY KEY"
            }
            def constraintsString = constraints.join(" ")

            metadataFileContent.append("        if (!tableInfo.hasColumn(\"" + dbColumnName + "\")) {\n")
            metadataFileContent.append("            manager.getWorker().addColumn(\"" + tableName + "\", \"" + dbColumnName + "\", \"" + sqlType + "\", \"" + constraintsString + "\");\n")
            metadataFileContent.append("        } else {\n")
            metadataFileContent.append("            ColumnInfo column = tableInfo.getColumn(\"" + dbColumnName + "\");\n")
            // The type comparison is case-insensitive and is delegated to the worker's
            // isTypeCompatible; an incompatible column aborts validation with an SQLException.
            metadataFileContent.append("            String expectedType = \"" + sqlType + "\".toUpperCase();\n")
            metadataFileContent.append("            String actualType = column.getType().toUpperCase();\n")
            metadataFileContent.append("            if (!manager.getWorker().isTypeCompatible(expectedType, actualType)) {\n")
            metadataFileContent.append("                throw new SQLException(\"Column type mismatch for \" + \"" + dbColumnName + "\" + \". Expected: \" + expectedType + \", Actual: \" + actualType);\n")
            metadataFileContent.append("            }\n")
            metadataFileContent.append("        }\n")
        }
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public void findById(Object id, Consumer<" + entityClassName + "> resultHandler, Consumer<Exception> errorHandler) {\n")
        metadataFileContent.append(findByIdCode.toString())
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public void save(" + entityClassName + " entity, Consumer<" + entityClassName + "> resultHandler, Consumer<Exception> errorHandler) {\n")
        metadataFileContent.append(saveCode.toString())
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public void deleteById(Object id, Consumer<Boolean> resultHandler, Consumer<Exception> errorHandler) {\n")
        metadataFileContent.append(deleteByIdCode.toString())
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public void deleteAll(Consumer<Boolean> resultHandler, Consumer<Exception> errorHandler) {\n")
        metadataFileContent.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
        metadataFileContent.append("            try {\n")
        metadataFileContent.append("                String sql = \"DELETE FROM \" + getTableName();\n")
        metadataFileContent.append("                int affectedRows = getDatabaseManager().getWorker().executeUpdate(sql, new Object[]{});\n")
        // affectedRows >= 0 holds for any completed update count, so deleteAll reports true even
        // when the table was already empty.
        metadataFileContent.append("                resultHandler.accept(affectedRows >= 0);\n")
        metadataFileContent.append("            } catch (Exception e) {\n")
        metadataFileContent.append("                errorHandler.accept(e);\n")
        metadataFileContent.append("            }\n")
        metadataFileContent.append("        });\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public void findAll(Consumer<List<" + entityClassName + ">> resultHandler, Consumer<Exception> errorHandler) {\n")
        metadataFileContent.append("        getDatabaseManager().getExecutor().execute(() -> {\n")
        metadataFileContent.append("            try {\n")
        metadataFileContent.append("                String sql = \"SELECT * FROM \" + getTableName();\n")
        metadataFileContent.append("                List<" + entityClassName + "> results = getDatabaseManager().getWorker().executeSelect(sql, new Object[]{}, this);\n")
        metadataFileContent.append("                resultHandler.accept(results);\n")
        metadataFileContent.append("            } catch (Exception e) {\n")
        metadataFileContent.append("                errorHandler.accept(e);\n")
        metadataFileContent.append("            }\n")
        metadataFileContent.append("        });\n")
        metadataFileContent.append("    }\n\n")

        metadataFileContent.append("    @Override\n")
        metadataFileContent.append("    public IDatabaseManager getDatabaseManager() {\n")
        metadataFileContent.append("        return manager;\n")
        metadataFileContent.append("    }\n")

        metadataFileContent.append("}\n")

        metadataFileContent.toString()
    }

    /**
     * Разрешает полное имя класса конвертера с учётом импортов в классе сущности.
     *
     * @param className Имя класса конвертера (простое или частично квалифицированное).
     * @param entityCu CompilationUnit сущности.
     * @return Полное имя класса (FQCN).
     */
    String getFullClassNameForConverter(String className, CompilationUnit entityCu) {
        // Same resolution rule as findConverterClass, but without checking that a source file
        // exists: a matching import wins, otherwise the entity's package is prefixed. Example:
        // JsonConv in package x.y with no import gives x.y.JsonConv.
        Optional importedClass = entityCu.getImports().stream()
                .filter { it.getNameAsString().endsWith("." + className) }
                .findFirst()

        if (importedClass.isPresent()) {
            return importedClass.get().getNameAsString()
        }

        // get() throws when the unit has no package; generateMetadata checks the package before it
        // calls this.
        String entityPackageName = entityCu.getPackageDeclaration().get().getNameAsString()
        return entityPackageName + "." + className
    }

    /**
     * Генерирует файл {@code DatabaseRegistrations.java} с помощью которого можно
     * зарегистрировать все сгенерированные классы метаданных в менеджере БД.
     *
     * @param entityClasses Список декларации классов сущностей, для которых были сгенерированы метаданные.
     */
    void generateRegistrations(List<ClassOrInterfaceDeclaration> entityClasses) {
        logger.info("Генерация класса DatabaseRegistrations...")

        StringBuilder imports = new StringBuilder()
        StringBuilder registerCode = new StringBuilder()

        // One pair of imports and one registration line are produced per entity, in list order;
        // each entity's package is read again from its CompilationUnit.
        entityClasses.each { entityClass ->
            String entityClassName = entityClass.getNameAsString()
            String entityPackageName = entityClass.findCompilationUnit().get().getPackageDeclaration().get().getNameAsString()
            String metadataClassName = "${entityClassName}Metadata"

            imports.append("import ${entityPackageName}.${entityClassName};\n")
            imports.append("import io.aether.utils.dbSupport.${metadataClassName};\n")
            // registerAll builds one metadata object per entity, all sharing the manager passed to
            // it.
            registerCode.append("        manager.registerEntity(new ${metadataClassName}(manager));\n")

            logger.debug("Добавлена регистрация для ${entityClassName}")
        }

        StringBuilder registrationCode = new StringBuilder()
        registrationCode.append("package io.aether.utils.dbSupport;\n")
        registrationCode.append(imports.toString())
        registrationCode.append("public class DatabaseRegistrations {\n")
        registrationCode.append("    \n")
        registrationCode.append("    public static void registerAll(IDatabaseManager manager) {\n")
        registrationCode.append(registerCode.toString())
        registrationCode.append("    }\n")

        registrationCode.append("    \n")
        // registerAllAndInitialize registers first and then calls initialize, rethrowing any
        // checked failure as an unchecked RuntimeException.
        registrationCode.append("    public static void registerAllAndInitialize(IDatabaseManager manager) {\n")
        registrationCode.append("        registerAll(manager);\n")
        registrationCode.append("        try{manager.initialize();}catch(Exception e){throw new java.lang.RuntimeException(e);}\n")
        registrationCode.append("    }\n")

        registrationCode.append("}\n")

        // This overwrites the registrations file of any earlier run; metadata files of entities no
        // longer found are not deleted from outputDir.
        File registrationFile = new File(outputDir, "io/aether/utils/dbSupport/DatabaseRegistrations.java")
        registrationFile.parentFile.mkdirs()
        registrationFile.text = registrationCode.toString()
        logger.lifecycle("Файл DatabaseRegistrations сгенерирован: ${registrationFile.absolutePath}")
    }

    /**
     * Проверяет, является ли строковое имя типа примитивным типом Java.
     *
     * @param typeName Имя типа (например, "int", "String").
     * @return {@code true} если тип примитивный, иначе {@code false}.
     */
    boolean isPrimitive(String typeName) {
        // Only the eight Java primitive names count; boxed types such as Long are not primitive
        // here, so their id check in save uses null.
        [
                "int", "long", "double", "float", "boolean", "char", "short", "byte"
        ].contains(typeName)
    }

    /**
     * Возвращает SQL-тип, соответствующий заданному Java-типу.
     *
     * @param position Описание позиции (например, имя сущности.поля) для сообщения об ошибке.
     * @param javaType Имя Java-типа (например, "String", "int", "UUID").
     * @return SQL-тип (например, "TEXT", "INTEGER", "UUID").
     * @throws IllegalArgumentException если Java тип не поддерживается.
     */
    String getSqlType(String position, String javaType) {
        // Types outside this table, such as float, short, byte[] or generic types, fail with an
        // IllegalArgumentException that names the entity field; converter fields never reach this
        // method.
        switch (javaType) {
            case "String":
                return "TEXT"
            case "int":
            case "Integer":
                return "INTEGER"
            case "long":
            case "Long":
                return "BIGINT"
            case "double":
            case "Double":
                return "DOUBLE PRECISION"
            case "boolean":
            case "Boolean":
                return "BOOLEAN"
            case "UUID":
                return "UUID"
            default:
                logger.error("Неподдерживаемый Java-тип: $javaType")
                throw new IllegalArgumentException("Неподдерживаемый Java-тип [$javaType] для $position")
        }
    }

    /**
     * Возвращает суффикс имени метода {@link java.sql.ResultSet}, используемого для получения
     * значения заданного Java-типа.
     *
     * @param javaType Имя Java-типа.
     * @return Суффикс метода ResultSet (например, "String", "Int", "Long").
     */
    String getResultSetMethod(String javaType) {
        // The suffix completes a ResultSet method name such as getString or getInt; any unlisted
        // type falls back to getObject and relies on the cast in the generated line (generateMetadata
        // reads UUID fields through getString instead).
        switch (javaType) {
            case "String":
                return "String"
            case "int":
            case "Integer":
                return "Int"
            case "long":
            case "Long":
                return "Long"
            case "double":
            case "Double":
                return "Double"
            case "boolean":
            case "Boolean":
                return "Boolean"
            case "UUID":
                return "Object"
            default:
                return "Object"
        }
    }

    /**
     * Возвращает ожидаемое имя геттера для поля.
     *
     * @param fieldName Имя поля.
     * @return Имя метода геттера (например, "getUsername").
     */
    String getGetterName(String fieldName) {
        // capitalize upper-cases only the first letter: userName gives getUserName, and URL gives
        // getURL.
        return "get" + fieldName.capitalize()
    }

    /**
     * Возвращает ожидаемое имя сеттера для поля.
     *
     * @param fieldName Имя поля.
     * @return Имя метода сеттера (например, "setUsername").
     */
    String getSetterName(String fieldName) {
        return "set" + fieldName.capitalize()
    }

    /**
     * Проверяет, содержит ли класс геттер для указанного поля.
     *
     * @param cls Декларация класса.
     * @param fieldName Имя поля.
     * @return {@code true} если существует get{FieldName} или is{FieldName} без параметров.
     */
    boolean hasGetter(ClassOrInterfaceDeclaration cls, String fieldName) {
        String getterName = getGetterName(fieldName)
        // A boolean-style isX accessor also counts as a getter, but only methods with no
        // parameters qualify.
        String booleanGetterName = "is" + fieldName.capitalize()
        // Groovy truth turns the method found, or null, into the boolean result.
        return cls.getMethodsByName(getterName).find { it.parameters.isEmpty() } ||
                cls.getMethodsByName(booleanGetterName).find { it.parameters.isEmpty() }
    }

    /**
     * Проверяет, содержит ли класс сеттер для указанного поля.
     *
     * @param cls Декларация класса.
     * @param fieldName Имя поля.
     * @return {@code true} если сеттер существует (set{FieldName} с одним параметром).
     */
    boolean hasSetter(ClassOrInterfaceDeclaration cls, String fieldName) {
        String setterName = getSetterName(fieldName)
        // The declared boolean return type coerces the method found, or null, to true or false;
        // the parameter's type is not checked.
        return cls.getMethodsByName(setterName).find { it.parameters.size() == 1 }
    }

    /**
     * Возвращает строку кода для доступа к полю сущности либо через геттер, либо напрямую.
     *
     * @param cls Декларация класса сущности.
     * @param fieldName Имя поля.
     * @return Строка кода вида {@code entity.getFieldName()} или {@code entity.fieldName}.
     */
    String getGetterOrFieldAccess(ClassOrInterfaceDeclaration cls, String fieldName) {
        // When an accessor exists, the generated text uses the get-prefixed name, or the is-prefixed
        // one when only that exists.
        String getterName = cls.getMethodsByName(getGetterName(fieldName)).find { it.parameters.isEmpty() } ? getGetterName(fieldName) : "is" + fieldName.capitalize()
        return hasGetter(cls, fieldName) ? "entity.${getterName}()" : "entity.${fieldName}"
    }

    /**
     * Возвращает строку кода для установки значения поля сущности либо через сеттер, либо напрямую.
     *
     * @param cls Декларация класса сущности.
     * @param fieldName Имя поля.
     * @param valueExpression Выражение, представляющее значение для установки.
     * @return Строка кода вида {@code entity.setFieldName((Type) value)} или {@code entity.fieldName = (Type) value}.
     */
    String getSetterOrFieldAssignment(ClassOrInterfaceDeclaration cls, String fieldName, String valueExpression) {
        // Example: with setId(Long) the result is entity.setId((Long) generatedId); with no setter
        // and a field declared long id, it is entity.id = (long) generatedId.
        if (hasSetter(cls, fieldName)) {
            String setterParamType = getSetterParamType(cls, fieldName)
            return "entity.${getSetterName(fieldName)}((${setterParamType}) ${valueExpression})"
        } else {
            // get() requires a field of that name in the class; the caller passes a name taken
            // from the class's own fields.
            String fieldType = cls.getFieldByName(fieldName).get().getCommonType().toString()
            return "entity.${fieldName} = (${fieldType}) ${valueExpression}"
        }
    }

    /**
     * Возвращает тип параметра сеттера для указанного поля.
     *
     * @param cls Декларация класса.
     * @param fieldName Имя поля.
     * @return Строковое представление типа параметра сеттера или null, если сеттер не найден.
     */
    String getSetterParamType(ClassOrInterfaceDeclaration cls, String fieldName) {
        // The safe-navigation chain yields null when no one-argument setter exists; the only
        // caller checks hasSetter first.
        return cls.getMethodsByName(getSetterName(fieldName)).find { it.parameters.size() == 1 }?.getParameters()?.get(0)?.getType()?.toString()
    }

    /**
     * Генерирует строку с параметрами для метода INSERT, подставляя конвертеры в нужных местах.
     *
     * @param fieldNames Все имена полей.
     * @param idFieldNames Имена полей-идентификаторов (которые исключаются из INSERT).
     * @param converterTypes Карта полей с конвертерами.
     * @param entityClass Класс сущности.
     * @return Строка вида {@code entity.getName(), entity.getAge(), ...}.
     */
    String getInsertParams(List<String> fieldNames, List<String> idFieldNames, Map<String, String> converterTypes, ClassOrInterfaceDeclaration entityClass) {
        // Converter fields are wrapped, as in new JsonConv().convert(entity.getData()); plain
        // fields pass the getter or field text unchanged.
        def params = fieldNames.findAll { !idFieldNames.contains(it) }.collect { fieldName ->
            String getterCall = getGetterOrFieldAccess(entityClass, fieldName)
            return converterTypes.containsKey(fieldName) ? "new ${converterTypes.get(fieldName)}().convert(${getterCall})" : getterCall
        }
        // The separator includes a newline and indentation, so each parameter sits on its own line
        // inside the generated Object array.
        return params.join(",\n                        ")
    }

    /**
     * Генерирует строку с параметрами для метода UPDATE, включая параметры для условия WHERE.
     *
     * @param fieldNames Все имена полей.
     * @param idFieldNames Имена полей-идентификаторов (используются в WHERE).
     * @param converterTypes Карта полей с конвертерами.
     * @param entityClass Класс сущности.
     * @return Строка параметров для UPDATE запроса.
     */
    String getUpdateParams(List<String> fieldNames, List<String> idFieldNames, Map<String, String> converterTypes, ClassOrInterfaceDeclaration entityClass) {
        // The order is SET values first, then key values, matching "SET name = ?, age = ? WHERE id
        // = ?".
        def nonIdFieldNames = fieldNames.findAll { !idFieldNames.contains(it) }
        def updateParams = nonIdFieldNames.collect { fieldName ->
            String getterCall = getGetterOrFieldAccess(entityClass, fieldName)
            return converterTypes.containsKey(fieldName) ? "new ${converterTypes.get(fieldName)}().convert(${getterCall})" : getterCall
        }.join(",\n                        ")

        // Key values are joined with a plain comma and space, and they go through a converter when
        // the key field has one.
        def idParams = idFieldNames.collect { fieldName ->
            String getterCall = getGetterOrFieldAccess(entityClass, fieldName)
            return converterTypes.containsKey(fieldName) ? "new ${converterTypes.get(fieldName)}().convert(${getterCall})" : getterCall
        }.join(", ")

        // Each branch avoids a stray comma: only ids gives just the id list, and no fields at all
        // gives an empty string.
        if (updateParams && idParams) {
            return updateParams + ",\n                        " + idParams
        } else if (updateParams) {
            return updateParams
        } else if (idParams) {
            return idParams
        } else {
            return ""
        }
    }
}
