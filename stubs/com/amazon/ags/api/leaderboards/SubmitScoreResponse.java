// Stand-in for Amazon GameCircle's SubmitScoreResponse (discontinued, served by no registry): the answer its callers read.
package com.amazon.ags.api.leaderboards;

public interface SubmitScoreResponse {
    boolean isError();
}
