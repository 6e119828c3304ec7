/*
 * Reads and changes two GlassFish/Payara JVM options, hmi.allow.insecure and hmi.imsapi.allowHttp,
 * by running the local asadmin tool. update lists the current options, parses each key's value and
 * replaces changed values by deleting the old option and creating the new one. If that fails, it
 * tries to restore the old values. The changes reach the domain configuration but take effect only
 * after a restart, which the result reports. commands only builds command text for the same change
 * and runs nothing. All asadmin calls go through run, which allows three subcommands, drains
 * output on a helper thread and enforces a timeout.
 */
package com.prilerix.hmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.json.JSONObject;

final class HmiJvmOptions {
    private static final Logger LOG=Logger.getLogger(HmiJvmOptions.class.getName());
    /**
     * Output beyond 120,000 bytes is still read but discarded, so the process never blocks on a
     * full pipe.
     */
    private static final int MAX_OUTPUT=120_000;
    /**
     * Each asadmin call may run 18 seconds, plus 2 more for the output reader to finish.
     */
    private static final int TIMEOUT_SECONDS=18;

    private HmiJvmOptions(){}

    static String hostPlatform(){
        String name=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
        if(name.startsWith("windows")) return "windows";
        if(name.startsWith("linux")) return "linux";
        return "other";
    }
    static boolean windowsHost(String osName){
        return osName!=null&&osName.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    static String executableNameFor(String osName){
        return windowsHost(osName)?"asadmin.bat":"asadmin";
    }

    static String executableName(){
        return executableNameFor(System.getProperty("os.name",""));
    }

    /**
     * Returns command strings for display only. Nothing is executed or checked here.
     */
    static JSONObject commands(boolean browser,boolean api){
        String command=executableName();
        return new JSONObject()
                .put("allowInsecure",command+" create-jvm-options -Dhmi.allow.insecure="+browser)
                .put("allowImsapiHttp",command+" create-jvm-options -Dhmi.imsapi.allowHttp="+api)
                .put("restart",command+" restart-domain");
    }

    /**
     * synchronized, so two updates cannot interleave their delete and create calls on the same
     * options.
     */
    static synchronized JSONObject update(boolean browser,boolean api)throws IOException,InterruptedException{
        Path program=executable();
        String existing=run(program,"list-jvm-options");
        String currentBrowser=current(existing,"hmi.allow.insecure");
        String currentApi=current(existing,"hmi.imsapi.allowHttp");
        try{
            // The browser key is written first. If the API key then fails, the catch below undoes
            // both keys.
            replace(program,"hmi.allow.insecure",currentBrowser,Boolean.toString(browser));
            replace(program,"hmi.imsapi.allowHttp",currentApi,Boolean.toString(api));
        }catch(IOException|InterruptedException failure){
            try{
                // The options are listed again because a replace may have stopped halfway. Each
                // key is set back to its captured value, or deleted if it had none. Rollback
                // failures are only logged, and the original failure is rethrown.
                String latest=run(program,"list-jvm-options");
                replace(program,"hmi.imsapi.allowHttp",current(latest,"hmi.imsapi.allowHttp"),currentApi);
                replace(program,"hmi.allow.insecure",current(latest,"hmi.allow.insecure"),currentBrowser);
            }catch(Exception rollbackFailure){
                LOG.warning("HMI JVM option rollback incomplete; check domain.xml via asadmin list-jvm-options");
            }
            throw failure;
        }
        LOG.info("HMI transport policy changed via asadmin; restart required to make JVM values effective");
        // The running JVM keeps its old values until the domain restarts.
        return new JSONObject().put("savedToDomain",true).put("restartRequired",true)
                .put("configuredAllowInsecure",browser).put("configuredAllowImsapiHttp",api)
                .put("note","GlassFish/Payara neu starten. Aktive JVM-Werte bleiben bis dahin unveraendert.");
    }

    private static void replace(Path executable,String key,String previous,String next)
            throws IOException,InterruptedException{
        // Does nothing when both values are equal, including both null. Example: previous "true"
        // and next "false" runs delete -Dkey=true and then create -Dkey=false.
        if(next==null?previous==null:next.equals(previous)) return;
        if(previous!=null) run(executable,"delete-jvm-options","-D"+key+"="+previous);
        if(next!=null) run(executable,"create-jvm-options","-D"+key+"="+next);
    }

    /**
     * Scans every output line for -Dkey=. Returns null if the key is absent and otherwise the
     * value in lower case. Example: TRUE and true on two lines give "true". Values that are not
     * true or false throw IOException, and so does true on one line with false on another.
     */
    private static String current(String list,String key)throws IOException{
        String found=null;
        for(String line:list.split("\\R")){
            String value=line.trim();
            String prefix="-D"+key+"=";
            if(!value.startsWith(prefix)) continue;
            String option=value.substring(prefix.length()).trim();
            if(!"true".equalsIgnoreCase(option)&&!"false".equalsIgnoreCase(option))
                throw new IOException("Unknown option value for "+key);
            if(found!=null&&!found.equalsIgnoreCase(option))
                throw new IOException("Conflicting JVM options for "+key);
            found=option.toLowerCase(Locale.ROOT);
        }
        return found;
    }

    /**
     * Finds asadmin under bin of the installRoot system property. The normalized path must stay
     * inside the install root and be a regular file, and outside Windows it must also be
     * executable.
     */
    private static Path executable()throws IOException{
        String home=System.getProperty("com.sun.aas.installRoot","").trim();
        if(home.isEmpty()) throw new IOException("GlassFish installation root unavailable");
        Path install=Paths.get(home).toAbsolutePath().normalize();
        Path asadmin=install.resolve("bin").resolve(executableName()).normalize();
        boolean valid=asadmin.startsWith(install)&&Files.isRegularFile(asadmin);
        if(valid&&!windowsHost(System.getProperty("os.name","")))
            valid=Files.isExecutable(asadmin);
        if(!valid) throw new IOException("Local asadmin is not executable");
        return asadmin;
    }

    private static String run(Path executable,String operation,String... values)
            throws IOException,InterruptedException{
        // Only these three subcommands may run, so callers cannot reach other asadmin operations.
        if(!Arrays.asList("list-jvm-options","create-jvm-options","delete-jvm-options").contains(operation))
            throw new IllegalArgumentException("Unsupported asadmin command");
        List<String> args=new ArrayList<>();
        args.add(executable.toString());
        // Non-interactive mode keeps asadmin from waiting on a prompt that nobody can answer.
        args.add("--interactive=false");
        args.add(operation);
        args.addAll(Arrays.asList(values));
        Process process=new ProcessBuilder(args).redirectErrorStream(true).start();
        // Output is read on a separate daemon thread while waitFor runs below. Without it, a full
        // output pipe could stall asadmin until the timeout.
        ExecutorService consumer=Executors.newSingleThreadExecutor(r->{
            Thread t=new Thread(r,"hmi-asadmin-output");
            t.setDaemon(true);
            return t;
        });
        Future<String> text=consumer.submit(new Callable<String>(){
            @Override
            public String call()throws IOException{
                ByteArrayOutputStream buffer=new ByteArrayOutputStream();
                byte[] bytes=new byte[2048];
                try(InputStream input=process.getInputStream()){
                    for(int n;(n=input.read(bytes))!=-1;){
                        if(buffer.size()<MAX_OUTPUT)
                            buffer.write(bytes,0,Math.min(n,MAX_OUTPUT-buffer.size()));
                    }
                }
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        });
        try{
            // On timeout the process is killed and the call fails with IOException.
            if(!process.waitFor(TIMEOUT_SECONDS,TimeUnit.SECONDS)){
                process.destroyForcibly();
                throw new IOException("asadmin timeout");
            }
            String result;
            try{
                // The process has already exited here, so the reader gets 2 seconds to reach end
                // of stream. A reader error or a timeout becomes IOException.
                result=text.get(2,TimeUnit.SECONDS);
            }catch(ExecutionException|TimeoutException e){
                throw new IOException("Could not read asadmin result",e);
            }
            // A nonzero exit code is logged and turned into IOException, and the captured output
            // is discarded.
            if(process.exitValue()!=0){
                LOG.warning("HMI asadmin "+operation+" exited with code "+process.exitValue());
                throw new IOException("asadmin operation failed: "+operation);
            }
            return result;
        }finally{
            // Runs on every path, so neither the reader thread nor the process outlives the call.
            consumer.shutdownNow();
            process.destroy();
        }
    }
}
