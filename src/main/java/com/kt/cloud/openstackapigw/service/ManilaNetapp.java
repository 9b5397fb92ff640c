/*
 * Follows up Manila share operations with NetApp-side work. After a create, extend or delete,
 * trackingShareThenPublishEvent extracts the project and share ids and hands them to a background
 * thread that polls Manila every 500 ms until the share settles. It then publishes VolumePlaced,
 * CifsAccountPermitted, QosModified or VolumeRemoved through KafkaSender. For CIFS create
 * requests, autoCreateShareServerForCIFS ensures a matching share server exists, building a
 * temporary NFS share if needed, and asks the NetApp gateway for a CIFS server on each share
 * server.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.exceptions.InvalidStateException;
import com.kt.cloud.openstackapigw.kafka.KafkaSender;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.mqevent.CifsAccountPermitted;
import com.kt.cloud.openstackapigw.mqevent.QosModified;
import com.kt.cloud.openstackapigw.mqevent.VolumePlaced;
import com.kt.cloud.openstackapigw.mqevent.VolumeRemoved;
import com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_post.ReqCreateShareDto;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
@RequiredArgsConstructor
public class ManilaNetapp {

    private static final Logger log = LoggerFactory.getLogger(ManilaNetapp.class);

    private final KafkaSender kafkaSender;
    private final ObjectMapper objectMapper;
    private final Manila manila;
    private final NetApp netApp;

    /**
     * Passes an empty backup, so a delete tracked through this overload never publishes
     * VolumeRemoved.
     */
    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand reqCommand) throws JsonProcessingException {
        trackingShareThenPublishEvent(requestEntity, responseEntity, reqCommand, Optional.empty());
    }

    /**
     * Only the ids and the X-Auth-Token header are read here; polling runs on its own thread, so
     * this returns once tracking starts and tracking failures never reach the caller. An unhandled
     * command throws InvalidStateException before any thread starts.
     */
    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand reqCommand, Optional<Share> optBackupShareInfoForDelete) throws JsonProcessingException {
        String path = requestEntity.getUrl().getPath();
        String token = requestEntity.getHeaders().getFirst("X-Auth-Token");

        String projectId, shareId;
        switch (reqCommand) {
            case CREATE_SHARE:
                // 생성된 share 정보를 read value
                ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);
                projectId = shareDto.getShare().getProjectId();
                shareId = shareDto.getShare().getId();
                break;
            case EXTEND_SHARE:
            case DELETE_SHARE:
                // 요청 경로에서 projectId, shareId 추출
                String[] pathAry = path.split("/");
                // Splitting "/x/v2/p1/shares/s1" gives ["", "x", "v2", "p1", "shares", "s1"], so
                // index 3 is the project id and index 5 the share id; a shorter path throws
                // ArrayIndexOutOfBoundsException.
                projectId = pathAry[3];
                shareId = pathAry[5];
                break;
            default:
                log.error("UNKNOWN REQUEST COMMAND : {}", reqCommand);
                throw new InvalidStateException("UNKNOWN REQUEST COMMAND : " + reqCommand);
        }

        doTrackingAndPublish(projectId, token, shareId, reqCommand, optBackupShareInfoForDelete);
    }

    private void doTrackingAndPublish(String projectId, String token, String shareId, ReqCommand reqCommand, Optional<Share> optBackupShareInfoForDelete) {
        // 백그라운드 쓰레드에서 share 상태를 tracking하고 상태에 따라 kafka message를 publish함.
        //
        // Optional<Share> optBackupShareInfoForDelete : 삭제 전에 백업해둔 share의 정보
        Thread netAppClientThread = new Thread(() -> {
            try {
                // There is no attempt limit: any status not handled below sleeps 500 ms and
                // fetches again, reusing the token captured when tracking started.
                while (true) {
                    Thread.sleep(500);

                    // 생성된 share의 상태 tracking
                    Share share = manila.fetchShare(projectId, token, shareId);

                    // A create publishes the placement event, plus a permission event for CIFS
                    // shares; an extend publishes the new size; a delete that sees available
                    // returns without publishing.
                    if ("available".equals(share.getStatus())) {
                        switch (reqCommand) {
                            case CREATE_SHARE:
                                VolumePlaced volumePlaced = new VolumePlaced();
                                // orElseThrow raises a bare RuntimeException when the export
                                // location is null or holds no share name; the outer catch only
                                // logs it, so no event is sent.
                                volumePlaced.setShareName(
                                        getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                volumePlaced.setShareType(share.getShareType());
                                volumePlaced.setSize(share.getSize());
                                volumePlaced.setBackendHost(share.getHost());

                                kafkaSender.pub(volumePlaced);
                                log.info(">>>>> QoS 반영을 위한 Message PUB 완료: {}", volumePlaced);

                                if ("CIFS".equalsIgnoreCase(share.getShareProto())) {
                                    CifsAccountPermitted cifsAccountPermitted = new CifsAccountPermitted();
                                    cifsAccountPermitted.setShareName(
                                            getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                    cifsAccountPermitted.setShareType(share.getShareType());
                                    cifsAccountPermitted.setBackendHost(share.getHost());

                                    kafkaSender.pub(cifsAccountPermitted);
                                    log.info(">>>>> CIFS 계정 권한 부여를 위한 Message PUB 완료: {}", cifsAccountPermitted);
                                }

                                break;
                            case EXTEND_SHARE:
                                QosModified qosModified = new QosModified();
                                qosModified.setShareName(
                                        getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                qosModified.setShareType(share.getShareType());
                                qosModified.setSize(share.getSize());
                                qosModified.setBackendHost(share.getHost());

                                kafkaSender.pub(qosModified);
                                log.info(">>>>> QoS 변경을 위한 Message PUB 완료: {}", qosModified);
                                break;
                            case DELETE_SHARE:
                                // do nothing
                                break;
                        }
                        return;
                    } else if (("error".equals(share.getStatus()) && reqCommand != ReqCommand.DELETE_SHARE)
                            || "extending_error".equals(share.getStatus()) || "error_deleting".equals(share.getStatus())) {
                        log.info(">>>>> Share 에러 발생 확인(QoS 미적용) - share id: {}, status: {}", shareId, share.getStatus());
                        return;
                    } else if (share.getStatus() == null && reqCommand == ReqCommand.DELETE_SHARE) {
                        break;
                    }
                }

                optBackupShareInfoForDelete.ifPresent(backupShareInfoForDelete -> {
                    VolumeRemoved volumeRemoved = makeVolumeRemovedEvent(backupShareInfoForDelete);
                    kafkaSender.pub(volumeRemoved);
                    log.info(">>>>> QoS Policy 삭제를 위한 Message PUB 완료: {}", volumeRemoved);
                });
            } catch (HttpClientErrorException e) {
                if (reqCommand == ReqCommand.DELETE_SHARE) {
                    optBackupShareInfoForDelete.ifPresent(backupShareInfoForDelete -> {
                        VolumeRemoved volumeRemoved = makeVolumeRemovedEvent(backupShareInfoForDelete);
                        kafkaSender.pub(volumeRemoved);
                        log.info(">>>>> QoS Policy 삭제를 위한 Message PUB 완료: {}", volumeRemoved);
                    });
                } else {
                    log.info(e.getMessage());
                }
            } catch (Exception e) {
                log.error(">>>>> Share tracking 에러 발생 - share id: {}", shareId, e);
            }
        });
        netAppClientThread.start();
    }

    /**
     * Uses the share info saved before deletion rather than a fetch, and sends the share server id
     * as the SVM name.
     */
    private VolumeRemoved makeVolumeRemovedEvent(Share backupShareInfo) {
        VolumeRemoved volumeRemoved = new VolumeRemoved();
        volumeRemoved.setShareName(getShareName(backupShareInfo.getExportLocation()).orElseThrow(RuntimeException::new));
        volumeRemoved.setShareType(backupShareInfo.getShareType());
        volumeRemoved.setSvmName(backupShareInfo.getShareServerId());
        volumeRemoved.setBackendHost(backupShareInfo.getHost());
        return volumeRemoved;
    }

    private Optional<String> getShareName(final String sharePath) {
        if (sharePath == null) {
            return Optional.empty();
        }

        // Takes the trailing run starting with "share" made only of letters, digits, underscores
        // or hyphens: "host:/vol/share_1a-2b" gives "share_1a-2b", while a location ending in "/"
        // gives no match and an empty result.
        final Pattern pattern = Pattern.compile("share[\\w-]+$");
        final Matcher matcher = pattern.matcher(sharePath);
        if (matcher.find()) {
            return Optional.of(matcher.group());
        }
        return Optional.empty();
    }

    /**
     * Does nothing unless the body's share protocol is CIFS in any case. It blocks the caller's
     * thread while any temporary share is built, and exceptions from parsing, Manila, NetApp or a
     * failed temporary share propagate to the caller.
     */
    public void autoCreateShareServerForCIFS(RequestEntity<String> requestEntity) throws Exception {
        String path = requestEntity.getUrl().getPath();
        ReqCreateShareDto reqCreateShareDto = objectMapper.readValue(requestEntity.getBody(), ReqCreateShareDto.class);
        final String shareProto = reqCreateShareDto.getShare().getShareProto();

        if ("CIFS".equalsIgnoreCase(shareProto)) {
            final String shareNetworkId = reqCreateShareDto.getShare().getShareNetworkId();
            final String shareTypeName = reqCreateShareDto.getShare().getShareType();

            String[] pathAry = path.split("/");
            String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
            String projectId = pathAry[3];

            List<ShareServer> shareServerList;
            Optional<ShareServer> optionalShareServer;

            shareServerList = manila.getShareServer(shareNetworkId);
            // A share type name containing SSD in any case, such as "ssd-gold", needs a server
            // whose host contains SSD; any other type needs one whose host does not.
            if (shareTypeName.toUpperCase().contains("SSD")) {
                optionalShareServer = shareServerList.stream()
                        .filter(shareServer -> shareServer.getHost().toUpperCase().contains("SSD"))
                        .findAny();
            } else {
                optionalShareServer = shareServerList.stream()
                        .filter(shareServer -> !shareServer.getHost().toUpperCase().contains("SSD"))
                        .findAny();
            }

            // Without a match, a temporary NFS share of size 1 with the same share type and share
            // network is created, deleted once available, and the server list is fetched again.
            if (!optionalShareServer.isPresent()) {
                log.info(">>>>> Share Server 없는 상태에서 최초 CIFS 생성건 발생: share name {}", reqCreateShareDto.getShare().getName());
                String dummyShareId = manila.createShare(projectId, token, "", "", "NFS", shareTypeName, 1, shareNetworkId);
                log.info(">>>>> Share Server 생성을 위한 임시 NFS 생성 중...");
                // Polls every 500 ms with no limit; only available or error end the wait, and the
                // delete is not tracked, so the temporary share may still be deleting on return.
                while (true) {
                    Thread.sleep(500);

                    // 생성된 share의 상태 tracking
                    Share share = manila.fetchShare(projectId, token, dummyShareId);
                    if ("available".equals(share.getStatus())) {
                        log.info(">>>>> 임시 NFS 생성 완료");
                        manila.deleteShare(projectId, token, dummyShareId);
                        log.info(">>>>> 임시 NFS 삭제...");
                        break;
                    } else if ("error".equals(share.getStatus())) {
                        throw new InvalidStateException("임시 NFS 생성 에러 발생 - share id: " + dummyShareId);
                    }
                }
                shareServerList = manila.getShareServer(shareNetworkId);
            }

            log.info(">>>>> CIFS Server 생성 요청 TO Netapp G/W...");
            // Covers every share server on the network, not only the matched one, labelling each
            // SSD or HDD from its host; an exception on one skips the rest.
            for (ShareServer shareServer : shareServerList) {
                final String shareType = shareServer.getHost().toUpperCase().contains("SSD") ? "SSD" : "HDD";
                netApp.createCifsServer(shareServer.getId(), shareType, shareServer.getHost());
                log.info("CIFS 생성 요청: Type[{}], ServerId[{}], host[{}]", shareType, shareServer.getId(), shareServer.getHost());
            }

            log.info(">>>>> CIFS Server 생성 완료");
            log.info(">>>>> CIFS share 생성 처리 진행...");
        }
    }
}
