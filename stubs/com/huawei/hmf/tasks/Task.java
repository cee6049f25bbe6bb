// Stand-in for Huawei's task type (com.huawei.hmf, served by no registry here): a future of the result.
package com.huawei.hmf.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Task<T> extends FutureTask<T> {
    Task(Callable<T> callable) {
        super(callable);
    }
}
