package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;

/**
 * One report generation on disk and the step its sending has reached. It is saved with
 * ResourceStore.saveGenerationInfo, so a later run resumes at that step.
 */
public class GenerationInfo {

    public enum State {
        SaveData, FormBundle, CreateIssue, UploadBundle, Cleanup, Complete;

        public static boolean isSendingFinished(State state) {
            return state == Cleanup || state == Complete;
        }
    }

    public State BundleState;

    public int Generation;

    public StorageType StorageType;

    /** The last create-issue answer; it holds the upload endpoint. */
    public CreateIssueResponse CreateIssueResponse;

    /** When true, a failed upload is not retried: the generation goes on to Cleanup. */
    public boolean NotifyServerOnBundleUploadError;

    public GenerationInfo(int generation, StorageType storageType, State bundleState) {
        Generation = generation;
        StorageType = storageType;
        BundleState = bundleState;
    }
}
