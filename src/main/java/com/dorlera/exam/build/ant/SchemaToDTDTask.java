/*
 * Ant task that turns an XML schema file into a DTD file. It checks the attributes in order:
 * schemaFile is set and readable, DTDFile is set, and its directory exists. It then hands both
 * paths to SchemaToDTDConverter, which logs through Ant, and finally confirms the output file
 * exists.
 */
package com.dorlera.exam.build.ant;

import com.dorlera.exam.build.xml.SchemaToDTDConverter;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task to convert XML schema to DTD
 */
public final class SchemaToDTDTask extends Task {

    private String schemaFile;
    private String DTDFile;

    /**
     * Constructor
     */
    public SchemaToDTDTask()
    {

    }

    /**
     * Execute the task, uses Ant logging methods
     */
    @Override
    public void execute()
    {
        if (schemaFile == null) {
            throw new BuildException("schemaFile attribute cannot be null");
        }

        File inputFile = new File(schemaFile);
        if (!inputFile.exists() || !inputFile.canRead()) {
            throw new BuildException("Unable to read schema file: " + schemaFile);
        }

        if (DTDFile == null) {
            throw new BuildException("DTDFile attribute cannot be null");
        }

        // Made absolute so a bare file name still has a parent directory to check.
        File outputFile = new File(DTDFile).getAbsoluteFile();
        if (!outputFile.getParentFile().exists()) {
            throw new BuildException("The output directory '" + outputFile.getParentFile() + "' does not exist");
        }

        TaskLogger logger = new TaskLogger(getProject());
        SchemaToDTDConverter converter = new SchemaToDTDConverter(logger);

        try {
            logger.log("         Parsing schema file " + schemaFile, TaskLoggingLevel.INFO);
            // The converter receives the paths as given, not the resolved File objects.
            converter.convert(schemaFile, DTDFile);
        } catch (final Throwable th) {
            throw new BuildException("DTD conversion failed", th);
        }

        if (!outputFile.exists()) {
            throw new BuildException("Failed to write DTD file: " + DTDFile);
        }
        logger.log("         Generated DTD file " + DTDFile, TaskLoggingLevel.INFO);
    }

    public void setDTDFile(String DTDFile) {
        this.DTDFile = DTDFile;
    }

    public void setSchemaFile(String schemaFile) {
        this.schemaFile = schemaFile;
    }
}
