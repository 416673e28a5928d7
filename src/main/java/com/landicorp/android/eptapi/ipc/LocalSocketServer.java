/*
 * Runs a named Android local server socket on its own thread and hands each accepted client to the
 * subclass's handleStream. start launches the thread only if none is alive. The thread opens the
 * socket, accepts one client at a time and calls serve, which polls the input until handleStream
 * returns false or the stop flag is set while nothing is pending. With closeEachAccept, the server
 * socket is closed right after the first accept and the thread ends after serving that single
 * client; otherwise it keeps accepting. shutdown can be called from another thread and closes
 * whichever sockets the fields currently hold.
 */
package com.landicorp.android.eptapi.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地套接口的服务器端抽象
 */
public abstract class LocalSocketServer {

    /**
     * 本地套接口(server socket)
     */
    private LocalServerSocket serverSocket;
    /**
     * 客户端(client)
     */
    private LocalSocket clientSocket;
    /**
     * 服务器端名称
     */
    private String name;
    /**
     * 每次accept后是否关闭
     */
    private boolean closeEachAccept;
    /**
     * 服务线程
     */
    private Thread thread;
    /**
     * 服务停止标志
     */
    private boolean stopped;

    /**
     * 构造器
     * @param name 服务器端名称
     * @param closeEachAccept 每次accept后是否关闭
     */
    public LocalSocketServer(String name, boolean closeEachAccept) {

        // The name is reused by every openServerSocket, so each start binds the same name.
        this.name = name;
        this.closeEachAccept = closeEachAccept;
    }

    @Override
    protected void finalize() throws Throwable {

        this.shutdown();
        super.finalize();
    }


    /**
     * 当前服务是否运行中
     *
     * @return 服务是是否运行中
     */
    public boolean isRunning() {

        // A thread that has finished, after serving its one client or after an IOException, counts
        // as not running, so start can launch a fresh one.
        return (this.thread != null && this.thread.isAlive());
    }

    /**
     * 启动
     */
    public void start() {

        // stopped is reset before the new thread starts, so a stop flag left by an earlier
        // shutdown doesn't end the new thread's first serve at once.
        if (!isRunning()) {

            //停止标志复位
            this.stopped = false;
            //创建线程
            this.thread = createThread();
            //启动线程
            this.thread.start();
        }
    }

    /**
     * 关闭服务器端
     */
    private void closeServerSocket() {

        try {

            // The field is read once into a local so that the null check, the lock and the close
            // all act on the same socket.
            LocalServerSocket socket = serverSocket;
            if (socket != null) {

                synchronized (socket) {

                    socket.close();
                    // Nulled only after close succeeds; if close throws, the field keeps the old
                    // socket.
                    serverSocket = null;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * 关闭客户端
     */
    private void closeClientSocket() {

        try {

            LocalSocket socket = clientSocket;
            if (socket != null) {

                // serve holds this same client socket's lock while handleStream runs, so closing
                // waits for the current handleStream call to return.
                synchronized (socket) {

                    socket.close();
                    clientSocket = null;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * 停止服务
     */
    public void shutdown() {

        Log.d("LocalSocketService", "shutdown");

        //断开本地套接字
        closeServerSocket();
        // The server socket is closed before the client, and the stop flag is set last.
        closeClientSocket();
        //停止标志置位
        this.stopped = true;
    }

    /**
     * 创建服务线程
     *
     * @return 服务线程
     */
    private Thread createThread() {

        return new Thread() {

            /**
             * 线程主处理
             */
            @Override
            public void run() {

                // Any leftover server socket is closed before a new one is bound to the name. The
                // do-while body runs once when closeEachAccept is true, so one client is served
                // and the thread ends; otherwise the loop ends only through an exception.
                try {

                    //确保关闭服务器端
                    closeServerSocket();
                    //开启服务器端
                    LocalServerSocket serverSocket = openServerSocket();

                    //创建本地套接字(socket)
                    do {

                        //创建客户端(acceptClient)
                        LocalSocket acceptClient = acceptClient(serverSocket);
                        //每次accept后关闭服务端标志
                        if (closeEachAccept) {

                            //关闭本次的服务端端口
                            closeServerSocket();
                        }
                        //服务客户端
                        serve(acceptClient);
                        // The client is closed after every serve, whatever handleStream returned,
                        // before the next accept.
                        closeClientSocket();

                    } while (!closeEachAccept);

                } catch (IOException e) {

                    // An IOException from opening or accepting ends the thread; it is logged, not
                    // rethrown.
                    Log.i("LocalSocketService", "--- io exception ---", e);
                }
            }
        };
    }

    /**
     * 开启本地服务器端口
     *
     * @return 服务器端
     * @throws IOException SOCKET异常
     */
    private LocalServerSocket openServerSocket() throws IOException {

        // Stored in the field so that shutdown can close it from another thread.
        serverSocket = new LocalServerSocket(name);
        return serverSocket;
    }

    /**
     * 服务器端接收客户端连接
     *
     * @param serverSocket 服务器端套接字
     * @return 客户端套接字
     * @throws IOException SOCKET异常
     */
    private LocalSocket acceptClient(LocalServerSocket serverSocket) throws IOException {

        // Stored so that shutdown and getClientSocket see the client currently being served.
        clientSocket = serverSocket.accept();
        return clientSocket;
    }

    /**
     * 服务客户端
     *
     * @param acceptClient 客户端套接字
     */
    protected void serve(LocalSocket acceptClient) {

        try {

            //接收客端码流
            InputStream inputStream = acceptClient.getInputStream();


            while (true) {

                // Busy-polls: handleStream runs while bytes are pending, and the stop flag is
                // checked only when none are.
                if (inputStream.available() != 0) {

                    //返回码流
                    synchronized (acceptClient) {

                        if (!this.handleStream(inputStream, acceptClient.getOutputStream())) {

                            break;
                        }
                    }
                } else {

                    if (this.stopped) {

                        break;
                    }
                }
            }

        } catch (IOException e) {

            // An IOException ends serving this client; the run loop then closes it.
            e.printStackTrace();
        }
    }

    /**
     * 获取服务端的客户端
     */
    protected LocalSocket getClientSocket() {

        // Null before the first accept, between clients and after shutdown.
        return clientSocket;
    }

    /**
     * 抽象流数据处理
     *
     * @param in  输入流
     * @param out 输出流
     * @return true 继续服务，false 停止服务
     */
    abstract protected boolean handleStream(InputStream in, OutputStream out);
}
