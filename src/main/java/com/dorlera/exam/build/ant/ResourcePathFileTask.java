/*
 * Writes into the outPath file one line for each regular file under the startPath tree. Each line
 * is that file's path relative to the parent of startPath, with forward slashes. For example, with
 * startPath /a/res, the file /a/res/img/x.png gives "/res/img/x.png".
 */
package com.dorlera.exam.build.ant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public final class ResourcePathFileTask extends Task {

    private static final Logger LOG = Logger.getLogger(ResourcePathFileTask.class);

    private String outPath;

    private String startPath;

    public String getOutPath() {
        return outPath;
    }

    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }

    /**
     * Depth-first, in whatever order listFiles returns. listFiles returns null when dir is not a
     * readable directory, which throws NullPointerException; execute reports that as a
     * BuildException.
     */
    public void addResourceFiles(File dir, List<File> result) {
        for (File srcFile : dir.listFiles()) {
            if (srcFile.isDirectory()) {
                addResourceFiles(srcFile, result);
            } else {
                result.add(srcFile);
            }
        }
    }

    @Override
    public void execute() throws BuildException {
        super.execute();
        try {
            File startDir = new File(startPath);
            File outFile = new File(outPath);
            List<File> result = new ArrayList<File>();
            addResourceFiles(startDir, result);

            // Opened in append mode, so lines from earlier runs remain.
            FileWriter fw = new FileWriter(outFile, true);
            PrintWriter pw = new PrintWriter(fw);
            // Length of the parent path, so the substring keeps the start directory's own name and
            // the leading separator; a root start directory has no parent and fails here.
            int startDirLength = startDir.getAbsoluteFile().getParentFile().getAbsolutePath().length();
            for (File f : result) {
                String path = f.getAbsolutePath().substring(startDirLength);
                path = path.replace("\\", "/");
                pw.println(path);
            }
            pw.flush();
            pw.close();
        } catch (Exception ex) {
            LOG.error("failed", ex);
            throw new BuildException(ex);
        }
    }

    public String getStartPath() {
        return startPath;
    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }
}
