package com.quaratra.survey.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

// Module for handling IO with disk.
class TestModelIo {
    
    private static final String TAG = "TestModelIo";
    
    private static final boolean DEBUG = false;
    
    // ===============================================
    // ===============================================
    // ================ I/O Interaction ===============
    // ===============================================
    // ===============================================
    
    private static final String testHeadersFilename = "TESTS";
    /**
     * The results file shares the "TEST_" prefix with the test file, but results go to the cache
     * directory and tests to the files directory, so the directory alone keeps them apart. For id
     * 42 both are named "TEST_42".
     */
    private static final String testFilename = "TEST_";
    private static final String testResultsFilename = "TEST_";
    /**
     * The link prefix "TEST_L_" is not in the list fileTestId checks. Link files never yield an
     * id, so the cleanup neither deletes them nor counts them as proof that a header has data.
     */
    private static final String testLinkFilename = "TEST_L_";
    /**
     * "TEST_U_" also starts with "TEST_", so "TEST_U_42" first matches "TEST_", fails to parse
     * "U_42", and is then caught by this prefix.
     */
    private static final String testResultsUpdateFilename = "TEST_U_";
    private static final String facebookIdFilename = "FI";
    
    private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
    
    // =========================
    // ==== INITIALIZATION =====
    // =========================
    
    // Clear the Files and test headers on disk associated with invalid test IDs.
    public static void clearInvalidTestFilesAndTestHeaderData(TestSet testSet) {
        
        if (testSet == null) {
            throw new IllegalArgumentException();
        }
        
        // Use the current set of test headers to build a a sorted set of valid test IDs.
        ArrayList<TestHeader> testHeaders = testSet.getTestHeaders();
        
        // Both listings are taken before anything is deleted, so the first pass works on one
        // consistent snapshot of each directory.
        File[] cacheFilenameList = TestModel.pCacheDir.listFiles();
        File[] filesFilenameList = TestModel.pFilesDir.listFiles();
        
        ArrayList<Long> validIds = new ArrayList<Long>();
        
        for (TestHeader testHeader : testHeaders) {
            validIds.add(testHeader.getId());
        }
        
        // Sort them so they can be used in a binary search.
        Collections.sort(validIds);
        
        // See which files have names that correspond to invalid files.
        // Add them to the list of files to be deleted.
        ArrayList<File> filesToDelete = new ArrayList<File>();
        
        int i;
        for (i = 0; i < cacheFilenameList.length; i++) {
            
            Long fileTestId  = fileTestId(cacheFilenameList[i]);
            
            if (fileTestId != null) {
                // Binary search is valid here only because validIds was sorted just above. A
                // negative result means the id is absent.
                if (Collections.binarySearch(validIds, fileTestId) < 0) {
                    // The TestId does not exist in our list of valid test ids
                    // So add this file to the deletion queue.
                    filesToDelete.add(cacheFilenameList[i]);
                }
            }
        }
        
        for (i = 0; i < filesFilenameList.length; i++) {
            
            Long fileTestId  = fileTestId(filesFilenameList[i]);
            
            if (fileTestId != null) {
                if (Collections.binarySearch(validIds, fileTestId) < 0) {
                    // The TestId does not exist in our list of valid test ids
                    // So add this file to the deletion queue.
                    filesToDelete.add(filesFilenameList[i]);
                }
            }
        }
        
        for (File f : filesToDelete) {
            f.delete();
        }
        
        // Next, erase test headers which have no associated data files.
        filesFilenameList = TestModel.pFilesDir.listFiles();
        
        // Repopulate list of test ids.
        validIds.clear();
        
        for (i = 0; i < filesFilenameList.length; i++) {
            
            Long testId = fileTestId(filesFilenameList[i]);
            
            if (testId != null) {
                validIds.add(testId);
            }
        }
        
        Collections.sort(validIds);
        
        ArrayList<Integer> indicesToDelete = new ArrayList<Integer>();
        // Indices are collected in ascending order. Removal then walks them from the end, so each
        // removal leaves the lower indices still pointing at the same headers.
        for (i = 0; i < testHeaders.size(); i++) {
            if (Collections.binarySearch(validIds, testHeaders.get(i).getId()) < 0) {
                indicesToDelete.add(i);
            }
        }
        
        // Remove from the back so the remaining indices stay valid.
        for (i = indicesToDelete.size() - 1; i >= 0; i--) {
            testSet.removeTestHeaderAtIndex(indicesToDelete.get(i));
        }
    }
    
    // Returns the testId contained within a filename, or null if no testId found.
    private static Long fileTestId(File file) {
        
        if (file == null) {
            throw new IllegalArgumentException();
        }
        
        String fileName = file.getName();
        
        // String prefixes used in filenames to indicate that they are associated with tests.
        String[] fileNamePrefixes = {TestModelIo.testFilename, TestModelIo.testResultsFilename, TestModelIo.testResultsUpdateFilename};
        
        int i;
        
        // Prefixes are tried in order, and the first one that yields a parseable number wins. A
        // name that fails on every prefix returns null.
        for (i = 0; i < fileNamePrefixes.length; i++) {
            try {
                
                String fileNamePrefix = fileNamePrefixes[i];
                
                // If the prefix of the filename is the fileNamePrefix.
                if (fileName.substring(0, fileNamePrefix.length()).equals(fileNamePrefix)) {
                    
                    // The rest of the filename should consist of the id.
                    String idPart = fileName.substring(fileNamePrefix.length());
                    
                    // Return the NUMBER INTERPRETED BY THE STRING.
                    return Long.parseLong(idPart);
                    
                }
            } catch (IndexOutOfBoundsException e) {
                // The filename is shorter than the prefix.
            } catch (NumberFormatException e) {
                // Got a non-numeric string for the id part of the filename.
            }
        }
        
        return null;
    }
    
    
    // ===============================
    // ======== TEST DELETION ========
    // ===============================
    
    // Clear the serialized test data on disk. 
    public static void clearTestFilesForTestWithTestHeader(TestHeader test) {
        
        // Tests live in the files directory, while results and their update time live in the cache
        // directory. All three are deleted, and a delete on a missing file just returns false.
        File testFile = new File(TestModel.pFilesDir, testFilename + (Long.valueOf(test.getId()).toString()));
        File cachedTestResultsFile = new File(TestModel.pCacheDir, testResultsFilename + (Long.valueOf(test.getId()).toString()));
        File cachedTestResultsUpdateFile = new File(TestModel.pCacheDir, testResultsUpdateFilename + (Long.valueOf(test.getId()).toString()));
        
        // Delete all files associated with the Test in question.
        testFile.delete();
        cachedTestResultsFile.delete();
        cachedTestResultsUpdateFile.delete();
        
    }
    
    
    // =======================
    // ======== READ =========
    // =======================
    
    // Load the test headers into memory. 
    public static void readTestHeaders(TestSet testSet) {
        
        if (testSet == null) {
            throw new IllegalArgumentException();
        }
        
        // LOAD TEST HEADERS FROM DISK.
        File testHeaderFile = new File(TestModel.pFilesDir, testHeadersFilename);
        
        try {
            BufferedReader testHeaderReader = new BufferedReader(new FileReader(testHeaderFile));
            
            String testHeaderStr = null;
            StringBuilder testHeaderStrBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            // The file is read in chunks of readBufferSize characters until read returns -1, so
            // files of any length are read whole.
            int len = testHeaderReader.read(buf);
            while (len != -1) {
                testHeaderStrBuilder.append(buf, 0, len);
                len = testHeaderReader.read(buf);
            }
            
            testHeaderStr = testHeaderStrBuilder.toString();
            
            ArrayList<TestHeader> testHeaders = TestModelDiskSerialization.testHeadersFromString(testHeaderStr);
            
            // Update local test headers.
            testSet.removeAllTestHeaders();
            int i;
            for (i = 0; i < testHeaders.size(); i++) {
                testSet.addTestHeader(testHeaders.get(i));
            }
            
            // close is reached only on success. If a read fails, the reader is left open.
            testHeaderReader.close();
        } catch (IOException e) {
            // There is no filename matching that one, or we otherwise couldn't open the file.
        }
    }
    
    // Load the test into memory from a test header. Will either retrun null or the successfully loaded test.
    public static Test readTestWithTestHeader(TestHeader testHeader) {
        
        if (testHeader == null) {
            return null;
        }
        
        // When the file is missing or cannot be read, the test stays null, so callers must handle
        // null.
        File testFile = new File(TestModel.pFilesDir, testFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        Test test = null;
        try {
            BufferedReader testReader = new BufferedReader(new FileReader(testFile));
            
            String testStr = null;
            StringBuilder testStrBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            int len = testReader.read(buf);
            while (len != -1) {
                testStrBuilder.append(buf, 0, len);
                len = testReader.read(buf);
            }
            
            testStr = testStrBuilder.toString();
            
            test = TestModelDiskSerialization.testFromStringAndHeader(testStr, testHeader);
            
            testReader.close();
        } catch (IOException e) {
            // There is no filename matching that one, or we otherwise couldn't open the file.
        }
        
        // Return the newly loaded test in memory.
        return test;
    }
    
    // Read the general link (Gongju link)
    public static String readGeneralLinkWithTestHeader(TestHeader testHeader) {
        
        if (testHeader == null) {
            throw new IllegalArgumentException();
        }
        
        File generalLinkFile = new File(TestModel.pFilesDir, testLinkFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        String link = null;
        try {
            BufferedReader linkReader = new BufferedReader(new FileReader(generalLinkFile));
            
            StringBuilder linkStrBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            int len = linkReader.read(buf);
            while (len != -1) {
                linkStrBuilder.append(buf, 0, len);
                len = linkReader.read(buf);
            }
            
            link = linkStrBuilder.toString();
            
            linkReader.close();
        } catch (IOException e) {
            // There is no filename matching that one, or we otherwise couldn't open the file.
        }
        
        // Return the newly loaded general link.
        return link;
    }
    
    // Load the RECORDED test results from disk. Will either return null or the successfully loaded TestResults.
    public static TestResults readResultsForTestWithTestHeader(TestHeader testHeader) {
        
        TestResults testResults = null;
        
        // Unlike the other readers, this one has no null check, so a null header throws
        // NullPointerException here.
        File testResultsFile = new File(TestModel.pCacheDir, testResultsFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        try {
            BufferedReader testReader = new BufferedReader(new FileReader(testResultsFile));
            
            String testResultsStr = null;
            StringBuilder testResultsStrBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            int len = testReader.read(buf);
            while (len != -1) {
                testResultsStrBuilder.append(buf, 0, len);
                len = testReader.read(buf);
            }
            
            testResultsStr = testResultsStrBuilder.toString();
            
            testResults = TestModelDiskSerialization.testResultsFromString(testResultsStr);
            
            testReader.close();
        } catch (IOException e) {
            // There is no filename matching that one, or we otherwise couldn't open the file.
        }
        
        // Return the newly loaded test's cached results.
        return testResults;
    }
    
    // Load the TIME of the last cache update. Will either return null or the successfully loaded Date.
    public static Date readTestResultUpdateTimeForTestWithTestHeader(TestHeader testHeader) {
        
        if (testHeader == null) {
            throw new IllegalArgumentException();
        }
        
        File testResultUpdateFile = new File(TestModel.pCacheDir, testResultsUpdateFilename
                + (Long.valueOf(testHeader.getId()).toString()));
        
        Date date = null;
        try {
            BufferedReader testReader = new BufferedReader(new FileReader(testResultUpdateFile));
            
            String updateTimeStr = null;
            StringBuilder updateTimeStrBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            int len = testReader.read(buf);
            while (len != -1) {
                updateTimeStrBuilder.append(buf, 0, len);
                len = testReader.read(buf);
            }
            
            updateTimeStr = updateTimeStrBuilder.toString();
            
            // The file holds milliseconds since the epoch, written by
            // writeTestResultsUpdateTimeAsNow. For example, "1000" becomes a Date one second after
            // the epoch.
            long updateTime = 0;
            
            try {
                updateTime = Long.parseLong(updateTimeStr);
                
                date = new Date(updateTime);
            } catch (NumberFormatException e) {
                // The stored time is not a number; leave the date null.
            }
            
            testReader.close();
        } catch (IOException e) {
            // There is no filename matching that one, or we otherwise couldn't open the file.
        }
        
        // Return the newly loaded test Update Time.
        return date;
    }
    
    // Returns the facebook id if available.
    public static String readFacebookId() {
        File facebookIdFile = new File(TestModel.pFilesDir, facebookIdFilename);
        try {
            BufferedReader idReader = new BufferedReader(new FileReader(facebookIdFile));
            
            StringBuilder idBuilder = new StringBuilder();
            
            char buf[] = new char[readBufferSize];
            int len = idReader.read(buf);
            while (len != -1) {
                idBuilder.append(buf, 0, len);
                len = idReader.read(buf);
            }
            
            String idStr = idBuilder.toString();
            idReader.close();
            return idStr;
        } catch (IOException e) {
            // A missing or unreadable file gives null. An existing empty file gives an empty
            // string.
            return null;
        }
    }
    
    // ========================
    // ======= WRITE ==========
    // ========================
    
    // Write the complete set of test headers to disk. 
    public static void writeTestHeaders(ArrayList<TestHeader> testHeaders) {

        if (testHeaders == null) {
            throw new IllegalArgumentException();
        }
        
        File testHeadersFile = new File(TestModel.pFilesDir, testHeadersFilename);
        File newTestHeadersFile = new File(TestModel.pFilesDir, testHeadersFilename + ".new");
        
        try {
            // The headers go to a new file that replaces the old one only once written whole, so a
            // write that fails partway leaves the last saved headers in place.
            BufferedWriter testHeaderWriter = new BufferedWriter(new FileWriter(newTestHeadersFile));
            String headersToWrite = TestModelDiskSerialization.stringFromTestHeaders(testHeaders);
            testHeaderWriter.write(headersToWrite);
            testHeaderWriter.close();
            newTestHeadersFile.renameTo(testHeadersFile);
        } catch (IOException e) {
        }
    }
    
    // Write a loaded test to disk.
    public static void writeTestWithTestHeader(TestHeader testHeader, Test test) {
        
        if (testHeader == null || test == null) {
            throw new IllegalArgumentException();
        }

        File testFile = new File(TestModel.pFilesDir, testFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        try {
            BufferedWriter testWriter = new BufferedWriter(new FileWriter(testFile));
            String testToWrite = TestModelDiskSerialization.stringFromTest(test);
			
            testWriter.write(testToWrite);
            testWriter.close();
        } catch (IOException e) {
        }
    }
    
    // Write test results to cache. 
    public static void writeTestResults(TestHeader testHeader, TestResults testResults) {
        
        if (testHeader == null || testResults == null) {
            throw new IllegalArgumentException();
        }
        
        File testResultsFile = new File(TestModel.pCacheDir, testResultsFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        try {
            BufferedWriter testResultWriter = new BufferedWriter(new FileWriter(testResultsFile));
            String testResultsToWrite = TestModelDiskSerialization.stringFromTestResults(testResults);
            testResultWriter.write(testResultsToWrite);
            testResultWriter.close();
        } catch (IOException e) {
        }
    }
    
    // Writes the general link (Gongju link)
    public static void writeGeneralLinkWithTestHeader(TestHeader testHeader, String link) {
        
        if (testHeader == null) {
            throw new IllegalArgumentException();
        }
        
        File generalLinkFile = new File(TestModel.pFilesDir, testLinkFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        try {
            BufferedWriter linkWriter = new BufferedWriter(new FileWriter(generalLinkFile));
            // A null link is not checked here; BufferedWriter.write(String) throws
            // NullPointerException on null.
            linkWriter.write(link);
            linkWriter.close();
        } catch (IOException e) {
        }
    }
    
    // Write the date indicating when the test results were last updated. 
    public static void writeTestResultsUpdateTimeAsNow(TestHeader testHeader) {
        
        if (testHeader == null) {
            throw new IllegalArgumentException();
        }
        
        File testResultUpdateFile = new File(TestModel.pCacheDir, testResultsUpdateFilename + (Long.valueOf(testHeader.getId()).toString()));
        
        try {
            BufferedWriter updateWriter = new BufferedWriter(new FileWriter(testResultUpdateFile));
            
            Date now = new Date();
            // Stored as plain decimal milliseconds so that
            // readTestResultUpdateTimeForTestWithTestHeader can parse it back with Long.parseLong.
            String timeToWrite = Long.valueOf(now.getTime()).toString();
            updateWriter.write(timeToWrite);
            updateWriter.close();
        } catch (IOException e) {
        }
    }
    
    // Write facebook id.
    public static void writeFacebookId(String facebookId) {
        File facebookIdFile = new File(TestModel.pFilesDir, facebookIdFilename);
        
        // Passing null removes the stored id, and readFacebookId then returns null.
        if (facebookId == null) {
            // Erase the facebook id.
            facebookIdFile.delete();
        } else {
            // Overwrite the saved facebook id.
            try {
                BufferedWriter idWriter = new BufferedWriter(new FileWriter(facebookIdFile));
                
                idWriter.write(facebookId);
                
                idWriter.close();
            } catch (IOException e) {
            }
        }
    }
}
