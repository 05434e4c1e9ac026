/*
 * Keeps test headers both in a list, in the order they were added, and in a map from test id to
 * header for lookups by id. Add and remove change both together so they stay in step, and the list
 * is handed out as is, so changes made to it directly bypass the map.
 */
package com.quaratra.survey.model;

import java.util.ArrayList;
import java.util.HashMap;

// Container for a set of test headers, also indexed by test id.
class TestSet {
    
	private static final String TAG = "TestSet";
    
	private static final boolean DEBUG = false;
    
    private HashMap<Long, TestHeader> mIdToTestHeaderMap;
    
    private ArrayList<TestHeader> mTests;
    
    public TestSet() {
        mIdToTestHeaderMap = new HashMap<Long, TestHeader>();
        mTests = new ArrayList<TestHeader>();
    }
    
    public ArrayList<TestHeader> getTestHeaders() {
        return mTests;
    }
    
    public int addTestHeader(TestHeader test) {
        
        if (test == null) {
            throw new IllegalArgumentException();
        }
        
        mTests.add(test);
        // A header whose id is already mapped replaces the earlier one in the map, while both stay
        // in the list.
        mIdToTestHeaderMap.put(test.getId(), test);
        return mTests.size() - 1;
    }
    
    public void removeTestHeaderAtIndex(int index) {
        
        if (index < 0 || index >= getTestHeaders().size()) {
            throw new IllegalArgumentException();
        }
        
        TestHeader test = mTests.get(index);
        mIdToTestHeaderMap.remove(test.getId());
        mTests.remove(index);
        // If other headers share the removed id, the map is pointed back at one of them, the last
        // in list order, so testExistsWithId still finds that id.
        for (TestHeader other : mTests) {
            if (other.getId() == test.getId()) mIdToTestHeaderMap.put(other.getId(), other);
        }
    }
    
    public void removeAllTestHeaders() {
        mTests.clear();
        mIdToTestHeaderMap.clear();
    }
    
    boolean testExistsWithId(long testId) {
        return mIdToTestHeaderMap.get(testId) != null;
    }
}
