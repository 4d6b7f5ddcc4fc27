/*
 * Starts an NIO TCP server on the injected host and port, with an IServerConfigure free to adjust
 * the bootstrap and to build each accepted connection's pipeline. One group accepts connections
 * and another, with twice as many threads, serves them; both are stopped by a JVM shutdown hook or
 * when binding fails. start returns once the bind completes, without waiting for the server
 * channel to close.
 */
package cool.taomu.box.netty;

import cool.taomu.box.netty.inter.IServerConfigure;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {
	private final Logger LOG = LoggerFactory.getLogger(NettyServer.class);
	
	@Inject
	@Named("taomubox.mqtt.server.host")
	private String host;
	@Inject
	@Named("taomubox.mqtt.server.port")
	private int port;
	
	@Inject
	private IServerConfigure config;
	
	public void start(){
		try{
			
			int coreNumber = Runtime.getRuntime().availableProcessors();
			
			
			final NioEventLoopGroup selectGroup = 
					new NioEventLoopGroup(coreNumber);
			final NioEventLoopGroup ioGroup =  
					new NioEventLoopGroup(coreNumber * 2);
			
			Runtime.getRuntime().addShutdownHook(new Thread(){
				@Override
				public void run() {
					selectGroup.shutdownGracefully();
					ioGroup.shutdownGracefully();
				}
			});

			ServerBootstrap bootstrap = new ServerBootstrap().group(selectGroup, ioGroup);
			bootstrap.channel(NioServerSocketChannel.class);
			bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
			
			// Called after channel and backlog are set, so it can override them, but any
			// childHandler it sets is replaced below.
			config.bootstrap(bootstrap);
			
			bootstrap.childHandler(new ChannelInitializer<SocketChannel>(){
				
				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					config.pipeline( ch.pipeline(), ch);
					
				}
				
			});
			
			LOG.info("bind host {} port {}", host , port);
			try{
				bootstrap.bind(host,port).sync();
			}catch(Throwable e){
				selectGroup.shutdownGracefully();
				ioGroup.shutdownGracefully();
				// Rethrown after releasing the threads so the outer catch passes it on unchecked.
				throw e;
			}
		}catch(Throwable e){
			throw Exceptions.sneakyThrow(e);
		}
	}
}
