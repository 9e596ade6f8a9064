/*
 * Runs submitted Runnables on a fixed set of worker threads that all pull from one shared FIFO
 * queue guarded by the queue's own monitor. add appends a task and wakes one waiting worker, and
 * each worker loops taking and running tasks until an InterruptedException ends it.
 */
package com.brilevel.util;

import java.util.LinkedList;

public class ThreadPool {

    private class WorkerThread implements Runnable {
        private volatile boolean shouldRun = true;

        public void run() {
            while (shouldRun) {
                try {
                    Runnable work = (Runnable) workQueue.getWork();
                    // A RuntimeException from a task is printed and the worker carries on; other
                    // Throwables end the thread.
                    work.run();
                } catch (InterruptedException ie) {
                    shouldRun = false;
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }
            }
            System.out.println(Thread.currentThread().getName() + " done for the day.");
        }
    }

    private class WorkQueue {
        private LinkedList work;

        public WorkQueue() {
            work = new LinkedList();
        }

        public synchronized void addWork(Runnable r) {
            work.add(r);
            notify();
        }

        public synchronized Object getWork() throws InterruptedException {
            // The loop covers spurious wakeups and another worker taking the task first.
            while (work.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    throw ie;
                }
            }

            return work.remove(0);
        }
    }

    public static final int DEFAULT_SIZE = 3;
    private Thread[] pool;
    private WorkQueue workQueue;

    public ThreadPool(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("Size must be >= 1");
        }

        workQueue = new WorkQueue();
        pool = new Thread[size];

        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Thread(new WorkerThread(), "ThreadPool:WorkerThread");
            pool[i].start();
        }
    }

    public ThreadPool() {
        this(DEFAULT_SIZE);
    }

    public void stopPool() {
        for (int i = 0; i < pool.length; i++) {
            // A worker busy with a task keeps its interrupt flag and stops only when it next has
            // to wait, so queued tasks are still drained first unless a task clears the flag.
            pool[i].interrupt();
        }
    }

    public void add(Runnable task) {
        workQueue.addWork(task);
    }
}
