/*
 * Runs a manual diagnostic of a VPN network within a 12-second overall budget, split into stages
 * that each get at most 3 seconds. Each stage runs on a small daemon pool and registers its
 * sockets or connection in its own Resources, so a timeout or cancellation can close them. A Scope
 * records the active stage, so the caller's RequestCancellation can interrupt it and abort its
 * I/O. Stage outcomes become Russian status lines plus event ids, and a response counts as success
 * only when its JSON has ok and vpn_exit both true.
 */
package ru.norvatix.app;

import android.content.Context;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Lines and eventIds are not always the same length: when there is no VPN network, three lines are
 * returned with an empty id array.
 */
final class RealityNetworkCheck {static final class Result {final String[] lines;final String[] eventIds;Result(String[] lines,String[] eventIds){this.lines=lines;this.eventIds=eventIds;}}
private static final String HOST="check.service.example",PATH="/api/v1/network-check";
/**
 * A SynchronousQueue with exactly two threads means a submit made while both threads are busy is
 * rejected rather than queued; stage() reports that rejection as a timeout. The threads are
 * daemons, so a stuck check does not keep the process alive.
 */
private static final ThreadPoolExecutor WORK=new ThreadPoolExecutor(2,2,0L,TimeUnit.MILLISECONDS,new SynchronousQueue<>(),runnable->{Thread thread=new Thread(runnable,"enot-manual-network-check");thread.setDaemon(true);return thread;});
/**
 * The call receives its stage's Resources, where it must register anything that needs closing,
 * plus the stage timeout in milliseconds.
 */
private interface Call<T>{T run(Resources resources,int timeoutMs)throws Exception;}
/**
 * Holds every socket and the last connection opened by one stage; once closed, it refuses new
 * registrations.
 */
private static final class Resources{private final List<Socket>sockets=new ArrayList<>();private HttpsURLConnection connection;private boolean closed;
/**
 * Registering after close() closes the new value at once and throws. This covers the race where
 * close() runs between creating a socket and registering it, so nothing created late is left open.
 */
synchronized void socket(Socket value)throws IOException{if(closed){value.close();throw new InterruptedIOException();}sockets.add(value);}
synchronized void connection(HttpsURLConnection value)throws IOException{if(closed){value.disconnect();throw new InterruptedIOException();}connection=value;}
/**
 * Only the first call does any work. The lists are copied under the lock and closed outside it, so
 * a slow close does not block socket() or connection(). A failing socket close is ignored so the
 * remaining ones still close.
 */
void close(){List<Socket>closingSockets;HttpsURLConnection closingConnection;synchronized(this){if(closed)return;closed=true;closingSockets=new ArrayList<>(sockets);closingConnection=connection;}for(Socket value:closingSockets){try{value.close();}catch(IOException ignored){}}if(closingConnection!=null)closingConnection.disconnect();}
// Closing may block, so it runs on its own daemon thread.
void abort(){Thread cleanup=new Thread(this::close,"enot-manual-check-close");cleanup.setDaemon(true);cleanup.start();}}
/**
 * Tracks the stage now running and its future, so cancel() from another thread can reach them;
 * after cancellation no new stage may begin.
 */
private static final class Scope{private Resources active;private Future<?>operation;private boolean cancelled;
/**
 * The future is cleared here because it is only known after submission, which comes later through
 * future().
 */
synchronized void begin(Resources value)throws InterruptedIOException{if(cancelled)throw new InterruptedIOException();active=value;operation=null;}
/**
 * If cancel() ran between begin() and this call, it saw no future, so the cancellation is applied
 * here instead.
 */
synchronized void future(Future<?>value){operation=value;if(cancelled)value.cancel(true);}
/**
 * Clears state only if it still belongs to this Resources, so a late end() cannot wipe a newer
 * stage.
 */
synchronized void end(Resources value){if(active==value){active=null;operation=null;}}
/**
 * The flag is set under the lock, but interrupting the task and closing resources happen outside
 * it. abort() closes on a background thread, so the canceller never blocks on socket teardown.
 */
void cancel(){Resources closingResources;Future<?>closingOperation;synchronized(this){cancelled=true;closingResources=active;closingOperation=operation;}if(closingOperation!=null)closingOperation.cancel(true);if(closingResources!=null)closingResources.abort();}}
/**
 * A null value means no result; timeout separates running out of time from other failures.
 */
private static final class Stage<T>{final T value;final boolean timeout;Stage(T value,boolean timeout){this.value=value;this.timeout=timeout;}}
/**
 * Milliseconds left until the deadline, clamped to 0..3000. For example, 5 s left gives 3000, 1.5
 * s left gives 1500, and a past deadline gives 0.
 */
private static int remaining(long deadline){return(int)Math.max(0L,Math.min(3000L,TimeUnit.NANOSECONDS.toMillis(deadline-System.nanoTime())));}
/**
 * The task closes its own Resources when it finishes. The waiter polls in slices of 1 to 100 ms so
 * cancellation.check() runs between slices, and stops at the earlier of the overall deadline and
 * the stage budget. A rejected submit or a cancelled future counts as a timeout. A task exception
 * counts as a timeout only when its cause is SocketTimeoutException; otherwise it is a failure.
 * Each catch rechecks cancellation first, so a cancel surfaces from check() rather than as a
 * result. The finally block interrupts an unfinished task, aborts its I/O and releases the scope.
 */
private static<T>Stage<T>stage(Scope scope,RequestCancellation cancellation,long deadline,Call<T>call)throws Exception{cancellation.check();int timeoutMs=remaining(deadline);if(timeoutMs<1)return new Stage<>(null,true);Resources resources=new Resources();scope.begin(resources);Future<T>operation=null;try{operation=WORK.submit(()->{try{return call.run(resources,timeoutMs);}finally{resources.close();}});scope.future(operation);long stageDeadline=Math.min(deadline,System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMs));while(true){cancellation.check();long left=stageDeadline-System.nanoTime();if(left<=0L)return new Stage<>(null,true);try{return new Stage<>(operation.get(Math.min(100L,Math.max(1L,TimeUnit.NANOSECONDS.toMillis(left))),TimeUnit.MILLISECONDS),false);}catch(TimeoutException ignored){}}}catch(RejectedExecutionException error){cancellation.check();return new Stage<>(null,true);}catch(ExecutionException error){cancellation.check();return new Stage<>(null,error.getCause()instanceof SocketTimeoutException);}catch(CancellationException error){cancellation.check();return new Stage<>(null,true);}finally{if(operation!=null&&!operation.isDone())operation.cancel(true);resources.abort();scope.end(resources);}}
/**
 * Only JSON Boolean true passes: a string "true" or the number 1 does not, and any parse error
 * gives false.
 */
private static boolean valid(String value){try{JSONObject json=new JSONObject(value);return Boolean.TRUE.equals(json.opt("ok"))&&Boolean.TRUE.equals(json.opt("vpn_exit"));}catch(Exception error){return false;}}
/**
 * A true value wins over the timeout flag; a false or null value without a timeout is "failed".
 */
private static String status(Stage<Boolean>stage){return Boolean.TRUE.equals(stage.value)?"ok":stage.timeout?"timeout":"failed";}
// At most two distinct addresses, IPv4 before IPv6.
static InetAddress[]preferred(InetAddress[]values){List<InetAddress>result=new ArrayList<>(2);for(int family=0;family<2;family++)for(InetAddress value:values)if((value instanceof Inet4Address)==(family==0)&&!result.contains(value)){result.add(value);if(result.size()==2)return result.toArray(new InetAddress[0]);}return result.toArray(new InetAddress[0]);}
// The direct check resolves the host over diagnosticNetwork and connects to those addresses through the VPN network.
static Result check(Context context,Network network,Network diagnosticNetwork,RequestCancellation cancellation)throws Exception{if(cancellation==null)throw new IllegalArgumentException();cancellation.check();Scope scope=new Scope();cancellation.attach(scope::cancel);long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(12);try{if(network==null)return new Result(new String[]{"DNS через VPN: "+"проверка недоступна — нет VPN-сети.","HTTPS через VPN по имени: не проверен.","HTTPS через VPN без DNS: не проверен."},new String[]{});InetAddress[]directAddresses=(diagnosticNetwork==null?new Stage<InetAddress[]>(null,false):RealityNetworkCheck.<InetAddress[]>stage(scope,cancellation,deadline,(resources,timeoutMs)->preferred(diagnosticNetwork.getAllByName(HOST)))).value;boolean directAnswered=false,directTimeout=false,directFinished=false;if(directAddresses!=null)outer:for(InetAddress address:directAddresses){if(remaining(deadline)<1){directTimeout=true;break;}directFinished=true;Stage<Boolean>direct=stage(scope,cancellation,deadline,(resources,timeoutMs)->{Socket socket=network.getSocketFactory().createSocket();resources.socket(socket);socket.connect(new InetSocketAddress(address,443),timeoutMs);return valid(RealityHttpsWire.request(socket,HOST,PATH,timeoutMs,resources::socket));});directTimeout|=direct.timeout;if(Boolean.TRUE.equals(direct.value)){directAnswered=true;break outer;}}Stage<Boolean>dns=stage(scope,cancellation,deadline,(resources,timeoutMs)->network.getAllByName(HOST).length>0);Stage<Boolean>https=stage(scope,cancellation,deadline,(resources,timeoutMs)->{HttpsURLConnection connection=(HttpsURLConnection)network.openConnection(new URL("https://"+HOST+PATH));resources.connection(connection);connection.setConnectTimeout(timeoutMs);connection.setReadTimeout(timeoutMs);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);connection.setRequestProperty("Accept-Encoding","identity");if(connection.getResponseCode()!=200)return false;ByteArrayOutputStream body=new ByteArrayOutputStream();byte[]chunk=new byte[512];try(InputStream input=connection.getInputStream()){int count;while((count=input.read(chunk))!=-1){if(body.size()+count>8192)return false;body.write(chunk,0,count);}}return valid(body.toString("UTF-8"));});cancellation.check();String directReason=directAnswered?"reality_https_direct_ok":directTimeout?"reality_https_direct_timeout":directFinished?"reality_https_direct_failed":"reality_physical_dns_unavailable",directLine=directAnswered?"HTTPS через VPN без DNS: доступ и выход через VPN подтверждены; сертификат проверен.":directTimeout?"HTTPS через VPN без DNS: проверка не завершена в отведённое время.":directFinished?"HTTPS через VPN без DNS: доступ не подтверждён; причина не установлена.":"HTTPS через VPN без DNS: не проверен — адрес через обычную сеть не получен.";return new Result(new String[]{Boolean.TRUE.equals(dns.value)?"DNS через VPN: имя тестового сервиса разрешено.":dns.timeout?"DNS через VPN: проверка не завершена в отведённое время.":"DNS через VPN: разрешение имени не подтверждено.",Boolean.TRUE.equals(https.value)?"HTTPS через VPN по имени: доступ и выход через VPN подтверждены.":https.timeout?"HTTPS через VPN по имени: проверка не завершена в отведённое время.":"HTTPS через VPN по имени: доступ не подтверждён; причина не установлена.",directLine},new String[]{"reality_dns_"+status(dns),"reality_https_name_"+status(https),directReason});}finally{scope.cancel();cancellation.detach();}}
}
